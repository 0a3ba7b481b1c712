/*
 * Persists the map registered for a cache file name from an IntentService that goes to the
 * foreground in onCreate, before any work. onHandleIntent looks the map up in AudioCacheService,
 * writes it with write and broadcasts the result locally with the file name. AudioCacheUpdater
 * uses the same write helper. A name with no registered map ends as ERROR without touching the
 * file.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that app-private file and answers
 * SAVED, CANCELLED (the service was stopped before the write) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a cache file service must go to the foreground at once.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services post under the same notification id
        // and channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * Writes map to the app-private file filename.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing content of the file with the map's lines.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Looked up before the cancelled check; it is null when nothing is registered under the
        // name.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Cancellation wins even when a map exists, so nothing is written.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
