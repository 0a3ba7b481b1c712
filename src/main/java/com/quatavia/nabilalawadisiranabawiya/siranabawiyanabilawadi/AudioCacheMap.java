/*
 * Holds the cache's items in insertion order in a LinkedHashMap guarded by the map's own lock, and
 * persists them as text. Every setter creates a missing item as the newest, releases the lock and
 * then calls changed. changed trims the map to its capacity and notifies statusListener. Trimming
 * deletes the evicted files outside the lock and reports each deletion to deleteListener, so
 * listeners run on the caller's thread without the lock held. readFrom and mergeFrom also trim
 * after each item they add.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track's URL), oldest first. A map holds at most its
 * capacity: adding past it drops the oldest items and deletes their files.
 * <p>
 * Cache files hold one line an item: key, downloaded flag, state and file path, tab-separated.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleteResult(String filename, String filePath, boolean success);
    }

    /**
     * With capacity zero, any item that is added is dropped by the next trim and its file deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read into a local before each use, so one notification uses one listener.
     */
    public AudioCacheApi.CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache directory, taken from java.io.tmpdir, which Android points at it, so no
     * Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a fresh empty item that is not stored, so getters never add entries.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized boolean hasFile(String key) {
        return isDownloaded(key);
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public void setState(String key, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The lock covers only the field write, and changed runs after it is released, so
        // listeners and file deletes happen unlocked.
        changed(key);
    }

    public void setFlag(String key, boolean downloaded) {
        synchronized (this) {
            item(key).downloaded = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        changed(key);
    }

    public void setProgressState(String key, int progress, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        changed(key);
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            item(key).path = path;
        }
        changed(key);
    }

    /**
     * Where the file downloaded from url is kept: the cache directory, a hash of the URL and the
     * URL's last segment.
     */
    public String makeFilePath(String url) {
        // For a URL ending in "a b.mp3", the name part becomes "a_b.mp3" and the result is "<hex
        // hash>-a_b.mp3". A URL ending in '/' gives an empty name, so the file is just the hash
        // and a dash.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + name).getPath();
    }

    /**
     * Where a download of url is written until it is complete.
     */
    public String getTempPath(String url) {
        // The ".part" suffix keeps the temporary file next to the final one, in the same
        // directory.
        return makeFilePath(url) + ".part";
    }

    /**
     * Takes over the items of other that this map lacks or holds undownloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // A snapshot taken under other's lock, so this map is updated without holding both
            // locks at once.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                // Keeps its own item when that item is downloaded or the incoming one is not.
                // Absent keys are always taken. Example: mine undownloaded, theirs downloaded, so
                // mine is replaced.
                if (mine != null && (mine.downloaded || !entry.getValue().downloaded))
                    continue;
                // Removing first makes the entry the newest; a plain put on an existing key would
                // keep its old position. The same CacheItem object is then held by both maps.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // One line per item in iteration order, oldest first, so reading the file back
            // restores the order.
            writer.write(entry.getKey() + "\t" + item.downloaded + "\t" + item.state.name() + "\t" + item.path + "\n");
        }
        // Flushed but not closed: the caller owns the stream and closes it.
        writer.flush();
    }

    public void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so an empty path still yields four
            // fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 4)
                throw new IOException("Bad cache line: " + line);
            synchronized (this) {
                // item() reuses an existing entry without moving it, so a key repeated in the file
                // is updated in place and keeps its first position.
                CacheItem item = item(fields[0]);
                item.downloaded = Boolean.parseBoolean(fields[1]);
                // valueOf throws IllegalArgumentException on an unknown name, which
                // AudioCacheLoader and AudioCacheUpdater catch.
                item.state = CacheItem.CacheItemState.valueOf(fields[2]);
                item.path = fields[3];
            }
            // Trims but never calls changed, so reading sends no status notifications.
            trim();
        }
    }

    /**
     * The item under key, added as the newest if the map has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        trim();
        // getState runs after trim. If the change pushed this very key out, as with capacity 0,
        // the listener gets the state of an empty item.
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, getState(key));
    }

    /**
     * Drops the oldest items while the map is past its capacity, deleting their files.
     */
    private void trim() {
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                // Example: capacity 3 with 5 items takes two passes, removing the two oldest
                // entries.
                if (items.size() <= capacity)
                    return;
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                key = entry.getKey();
                item = entry.getValue();
            }
            File file = new File(item.path);
            // An empty path or a missing file deletes nothing and sends no report.
            if (item.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                FileDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(key, item.path, success);
            }
        }
    }
}
