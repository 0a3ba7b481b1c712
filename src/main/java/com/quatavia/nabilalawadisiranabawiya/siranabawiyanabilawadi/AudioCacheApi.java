/*
 * Declares the calls a screen makes on the bound audio cache service: reading and setting an
 * item's flag, state and progress, switching to a named cache file, starting, cancelling and
 * deleting downloads, and path lookups. The player screens get it from the service's binder when
 * they connect, and key their lookups by a track's URL.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.PendingIntent;

/**
 * What the app's screens call on AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheApi {
    /**
     * Told of every change of a cache item, with the item's key and its state.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheItemState state);
    }

    // Interface functions
    void setItemFlag(String name, boolean downloaded);

    void setItemState(String name, CacheItem.CacheItemState state);

    void setItemProgress(String url, int progress);

    void setItemProgressState(String url, int progress, CacheItem.CacheItemState state);

    /**
     * Each player screen passes its own file, "cache_" plus its playlist id, on every connection.
     */
    void switchCache(String filename);

    boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    boolean isDownloaded(String name);

    CacheItem getItem(String url);

    boolean hasFile(String filename);

    String getFilePath(String filename);

    String getTempPath(String url);

    String getCacheDirectory();
}
