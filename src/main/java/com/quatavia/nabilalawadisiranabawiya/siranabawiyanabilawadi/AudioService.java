/*
 * Plays audio from a started service, with no binding, that owns at most one MediaPlayer. Each
 * PLAY request releases the previous player, prepares the new file synchronously, starts it and
 * goes to the foreground. Completion or any failure releases the player, drops the notification
 * and stops the service. The static playlist is written by the playlist managers through the two
 * hooks and read only when a notification is built.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Plays one track at a time with MediaPlayer: ACTION_PLAY with the file's path as data and the
 * track's title as EXTRA_TITLE. While it plays, its notification names the track and the
 * playlist the playlist managers last told it of.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioService.action.PLAY";
    static final String EXTRA_TITLE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TITLE";

    /**
     * Volatile so a value set from another thread is seen when the notification is built.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;

    /**
     * A playlist was loaded from its file.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * A playlist is being replaced by its expansion, which keeps its id, title and metadata.
     */
    static void onPlaylistExpanded(Playlist base) {
        playlist = base;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            // Releases any playing track first, so a new request replaces it rather than playing
            // over it.
            stopPlayer();
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(intent.getData().getPath());
                player.prepare();
                player.start();
                // Read once into a local, so the null check and the title use the same playlist.
                Playlist current = playlist;
                startForeground(R.id.audio_play_notification, new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                        .setContentText(current != null ? current.title : null)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true)
                        .build());
            } catch (Exception e) {
                // Any failure, from a missing file to a bad format, releases the player and stops
                // the service instead of leaving a notification up.
                e.printStackTrace();
                stopPlayer();
                stopSelf();
            }
        }
        // Not restarted after the process is killed; requests without the PLAY action or data are
        // ignored.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlayer();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Runs on every stop, so the notification goes even when no player existed.
        stopForeground(true);
    }
}
