/*
 * Records one finished download in a cache file, from an IntentService that runs in the
 * foreground. It takes the map registered in AudioCacheService if there is one, else the file's
 * content via AudioCacheLoader.read, else a new empty map. The update therefore lands even when no
 * screen has that cache open. Path, flag and state are then set, and the whole map is written with
 * AudioCacheSaver.write. The broadcast copies every request extra, so receivers get the key and
 * path back.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's content) and writes that file. It answers SAVED,
 * CANCELLED (the service was stopped first) or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_KEY = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.KEY";
    static final String EXTRA_PATH = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                    map = AudioCacheLoader.read(getFileStreamPath(filename));
                // Neither registered nor on disk: starts from an empty map of the default size.
                if (map == null)
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Order is path, then flag, then state: each setter notifies, and the last
                // notification carries DOWNLOADED. A new key is added as the newest item and may
                // push out the oldest one and its file.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, travel back unchanged.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
