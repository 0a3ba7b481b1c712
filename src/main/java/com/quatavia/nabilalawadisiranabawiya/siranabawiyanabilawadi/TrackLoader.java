/*
 * Decides how a playlist item reaches playback. load either reports the cached file through
 * onLoaded straight away, or asks the cache to download it and reports a status code through
 * onStatus. As a CacheStatusListener, a failing download reaches it through onStatusChanged, which
 * turns it into ERROR_FAILED.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.PendingIntent;

import java.io.File;

/**
 * Gets a playlist item's file from the audio cache: a cached file is handed to the listener at
 * once, any other is downloaded first. Status codes: DOWNLOADING while the download runs,
 * ERROR_NOT_STARTED when it could not start, ERROR_FAILED when it failed; the message is the
 * item's path.
 */
public class TrackLoader implements AudioCacheApi.CacheStatusListener {
    public interface Listener {
        void onLoaded(TrackData trackData);

        void onStatus(String message, int code);
    }

    static final int DOWNLOADING = 1;
    static final int ERROR_NOT_STARTED = -1;
    static final int ERROR_FAILED = -3;

    private final AudioCacheApi cache;
    private final AudioItem item;
    private final Listener listener;

    public TrackLoader(AudioCacheApi cache, AudioItem item, Listener listener) {
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    /**
     * Hands over the cached file, or starts its download, which sends playIntent when it ends if
     * autoplay is set. Returns true while the download runs.
     */
    public boolean load(boolean autoplay, PendingIntent playIntent) {
        // A flagged item whose file has gone from disk falls through to a new download rather than
        // handing over a missing path. A null cache skips both branches and reports
        // ERROR_NOT_STARTED.
        if (cache != null && cache.isDownloaded(item.path) && new File(cache.getFilePath(item.path)).exists()) {
            listener.onLoaded(new TrackData(item, cache.getFilePath(item.path)));
        } else if (cache != null && cache.downloadFile(item.path, false, autoplay, playIntent)) {
            // Reached only when downloadFile accepted the request. Its false second argument asks
            // for no overwrite, since the service tests show that a true one fetches the file
            // again.
            listener.onStatus(item.path, DOWNLOADING);
            return true;
        } else {
            listener.onStatus(item.path, ERROR_NOT_STARTED);
        }
        return false;
    }

    /**
     * Told of the cache's item changes while the download runs.
     */
    @Override
    public void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
        // Changes to other items, and every state but ERROR, are ignored, so a finished download
        // is not reported here.
        if (item.path.equals(fileName) && state == CacheItem.CacheItemState.ERROR)
            listener.onStatus(item.path, ERROR_FAILED);
    }
}
