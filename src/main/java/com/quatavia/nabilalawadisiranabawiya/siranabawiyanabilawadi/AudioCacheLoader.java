/*
 * Parses a private cache file into an AudioCacheMap of the default size on an IntentService worker
 * thread. It hands the map to AudioCacheService.registerCache and reports the outcome as a local
 * broadcast whose action ends in the result name. The cancelled flag, set in onDestroy, is checked
 * only after the file has been read. A stopped service therefore still reads the file but skips
 * registering the map. Receivers get the filename and the MERGE_AND_DELETE flag back unchanged, so
 * they decide what to do with the loaded map.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file EXTRA_FILENAME into a new map, registers it under that name
 * and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped before the map was
 * registered) or ERROR, each echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Never acted on here; it is only copied from the request into the broadcast.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map held in file, or null when there is no such file.
     */
    static AudioCacheMap read(File file) throws IOException {
        if (!file.exists())
            return null;
        // There is no delete listener, so items trimmed while reading have their files deleted
        // without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = new FileInputStream(file);
        try {
            // A malformed line throws out of here, and the map is discarded along with it.
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR when reading throws, including the IllegalArgumentException raised by an
        // unknown state name.
        String result = "ERROR";
        try {
            AudioCacheMap map = read(getFileStreamPath(filename));
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
