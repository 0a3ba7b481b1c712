/*
 * Reads artist, album and genre from an audio file with MediaMetadataRetriever and keeps them as
 * one immutable value. read opens the retriever, collects the three tags through tag, and releases
 * the retriever whether or not reading succeeded.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the file at path, missing ones as "". A file that can't be read throws a
     * RuntimeException.
     */
    public static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            // Its own failure is swallowed so that it cannot replace the tags or the exception
            // already under way.
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata answers null for an absent tag, and the empty string keeps every field
        // non-null.
        return value != null ? value : "";
    }
}
