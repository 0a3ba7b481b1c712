/*
 * Holds a playlist's eleven metadata strings and its track list, along with two helpers that fill
 * one in. PlaylistLoader stores a playlist as a UTF-8 properties file in app-private storage and
 * reads it back, with reading, writing, failed and cancelled flags that other threads can poll.
 * PlaylistExpander is itself a playlist used as a builder: the caller sets metadata on it,
 * addTracks turns parallel arrays into tracks, and build copies the result into a plain Playlist.
 * METADATA_KEYS, metadata and setMetadata share one index order, which both the file format and
 * the copy in build rely on.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist of lecture tracks with its metadata.
 */
public class Playlist {
    /**
     * The keys of the metadata in playlist files, in the order of metadata().
     */
    private static final String[] METADATA_KEYS = {"id", "title", "path", "name", "date", "type", "author", "description", "baseUrl", "genre", "artworkUrl"};

    /**
     * Any of these may be null, for example after reading a file that lacks the matching key.
     */
    public String id;
    public String title;
    public String path;
    public String name;
    public String date;
    public String type;
    public String author;
    public String description;
    public String baseUrl;
    public String genre;
    public String artworkUrl;
    /**
     * The reference is final but the list is not; the helpers fill it in place with add and
     * addAll.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    String[] metadata() {
        return new String[] {id, title, path, name, date, type, author, description, baseUrl, genre, artworkUrl};
    }

    /**
     * Needs at least eleven entries in METADATA_KEYS order; a shorter array throws
     * ArrayIndexOutOfBoundsException partway through, after some fields are already set.
     */
    void setMetadata(String[] metadata) {
        id = metadata[0];
        title = metadata[1];
        path = metadata[2];
        name = metadata[3];
        date = metadata[4];
        type = metadata[5];
        author = metadata[6];
        description = metadata[7];
        baseUrl = metadata[8];
        genre = metadata[9];
        artworkUrl = metadata[10];
    }

    /**
     * Reads and writes one playlist file in app-private storage, a properties file holding the
     * time it was saved, the metadata and the tracks.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Volatile so a cancel set on another thread is seen by read between tracks.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until a read completes, unless it was passed to the constructor; write needs it
         * set.
         */
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * loader failed, and a cancel stops the read.
         */
        public void read(Context context, String filename) throws IOException {
            // reading is cleared in finally, so it returns to false after success, a cancel, a
            // parse failure or an exception.
            reading = true;
            try {
                Properties properties = new Properties();
                InputStream in = context.openFileInput(filename);
                try {
                    // Loading through a UTF-8 reader matches the UTF-8 writer in write; loading
                    // the raw stream would decode it as ISO 8859-1.
                    properties.load(new InputStreamReader(in, "UTF-8"));
                } finally {
                    in.close();
                }
                String[] metadata = new String[METADATA_KEYS.length];
                for (int i = 0; i < metadata.length; i++)
                    metadata[i] = properties.getProperty(METADATA_KEYS[i]);
                // Parsed into a new Playlist, so a cancelled or failed read leaves the playlist
                // field as it was.
                Playlist read = new Playlist(null, null);
                read.setMetadata(metadata);
                try {
                    // A missing timestamp or tracks key passes null to parseLong or parseInt,
                    // which also throws NumberFormatException and marks the loader failed.
                    timestamp = Long.parseLong(properties.getProperty("timestamp"));
                    int count = Integer.parseInt(properties.getProperty("tracks"));
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            return;
                        // Example: for i = 1 the keys read are track.1.title, track.1.description,
                        // track.1.path and track.1.type; any missing key gives a null field.
                        String track = "track." + i + ".";
                        read.tracks.add(new AudioItem(properties.getProperty(track + "title"), properties.getProperty(track + "description"),
                                properties.getProperty(track + "path"), properties.getProperty(track + "type")));
                    }
                } catch (NumberFormatException e) {
                    failed = true;
                    return;
                }
                // Reached only when every track was read without a cancel or a parse failure.
                playlist = read;
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist read, or the one given to be written.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            writing = true;
            try {
                Properties properties = new Properties();
                // The time is taken before the file is written, so timestamp changes even if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                properties.setProperty("timestamp", Long.toString(timestamp));
                String[] metadata = playlist.metadata();
                for (int i = 0; i < metadata.length; i++)
                    if (metadata[i] != null)
                        properties.setProperty(METADATA_KEYS[i], metadata[i]);
                // Example: two tracks store tracks=2 and keys under track.0. and track.1.; read
                // uses this count, not the keys present, to decide how many tracks to load.
                properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
                for (int i = 0; i < playlist.tracks.size(); i++) {
                    AudioItem item = playlist.tracks.get(i);
                    String[] values = {item.title, item.description, item.path, item.type};
                    String[] keys = {"title", "description", "path", "type"};
                    for (int j = 0; j < keys.length; j++)
                        if (values[j] != null)
                            properties.setProperty("track." + i + "." + keys[j], values[j]);
                }
                // MODE_PRIVATE replaces any earlier file of the same name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                    properties.store(writer, null);
                    writer.flush();
                } finally {
                    out.close();
                }
            } finally {
                writing = false;
            }
        }
    }

    /**
     * Builds a new playlist with the base's id and title, the metadata set on it and one track
     * for each entry of the arrays. cancel() from another thread stops the tracks being added.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * pending stays true until addTracks starts, running is true only while it loops, and
         * cancelled turns true once cancel is called; all three are volatile so other threads can
         * poll them.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            try {
                // cancelled is checked before each track, so a cancel keeps the tracks added so
                // far and stops adding more; titles, descriptions and trackTypes must be at least
                // as long as files.
                for (int i = 0; i < files.length && !cancelled; i++)
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            } finally {
                running = false;
            }
            // Returns this, so build can be chained straight after it.
            return this;
        }

        public Playlist build() {
            // The copy has the same metadata and the same AudioItem objects, but in a new list, so
            // later changes to the expander's list do not reach it.
            Playlist playlist = new Playlist(id, title);
            playlist.setMetadata(metadata());
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
