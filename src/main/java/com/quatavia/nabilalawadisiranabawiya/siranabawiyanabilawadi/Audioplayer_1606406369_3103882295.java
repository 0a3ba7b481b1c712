/*
 * Runs one playlist screen from start to end. onCreate registers for the manager's playlist
 * broadcasts and the cache status broadcast, asks the manager to load playlist_<id>, and starts
 * and binds AudioCacheService. On connection it switches the cache to cache_<id>. The receiver
 * fills tracks from the manager's playlist, or, when none was saved, sends an EXPAND request built
 * from the screen's four arrays. Taps go through TrackLoader, whose listener plays the track via
 * AudioService or records an error shown as a toast. Long presses read the file's tags in
 * InfoReader and show them through dialogs 3 and 2.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: lists its playlist's tracks, plays a track on a tap (downloading it through
 * the audio cache first) and shows a track's info on a long press. The playlist comes from the
 * screen's PlaylistManager: loaded from its file, or built from the screen's arrays and saved.
 * The other player screens extend this one with their own playlist, manager and listeners.
 */
public class Audioplayer_1606406369_3103882295 extends AppCompatActivity {
    private static final int MENU_SETTINGS = 1;

    /**
     * Set by TrackListener when a load fails, and consumed by takeLoadError.
     */
    String lastErrorMessage;
    /**
     * The info fields are filled by ShowTrackInfo or ShowNoTrackInfo just before makeInfoText
     * runs.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set when dialog 2 is shown and cleared when it is dismissed; while it is set, long presses
     * do nothing.
     */
    boolean infoDialogVisible;

    /**
     * Null until the service connects and again after it disconnects.
     */
    AudioCacheApi cache;
    RecyclerView trackList;
    /**
     * Replaced wholesale on each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; the adapter reads
     * it directly.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * The last loader whose load returned true; status broadcasts are forwarded only to it.
     */
    TrackLoader trackLoader;
    /**
     * Kept so onDestroy can cancel a pending read.
     */
    AsyncTask<String, Void, TrackInfo> infoReader;
    /**
     * What dialog 2 shows, made from the info fields by makeInfoText.
     */
    String infoText = "";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist yet: build it from the screen's arrays and save it
                setManagerPlaylist(new Playlist(playlistId(), getTitle().toString()));
                int[] arrays = playlistArrays();
                // EXPAND goes to the same component as the load intent, so a subclass reaches its
                // own manager.
                Intent expand = new Intent(managerPrefix() + "action.EXPAND").setComponent(loadIntent(playlistFile()).getComponent());
                // Indexes follow playlistArrays: 0 files, 1 titles, 2 descriptions, 3 track types.
                expand.putExtra(Audioplayer_1606406367_1a69ca8f13_PlaylistManager.EXTRA_FILES_RES_ID, arrays[0]);
                expand.putExtra(Audioplayer_1606406367_1a69ca8f13_PlaylistManager.EXTRA_TITLES_RES_ID, arrays[1]);
                expand.putExtra(Audioplayer_1606406367_1a69ca8f13_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, arrays[2]);
                expand.putExtra(Audioplayer_1606406367_1a69ca8f13_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, arrays[3]);
                expand.putExtra(Audioplayer_1606406367_1a69ca8f13_PlaylistManager.EXTRA_FILENAME, playlistFile());
                expand.putExtra(Audioplayer_1606406367_1a69ca8f13_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (AudioCacheService.AUDIO_CACHE_SERVICE_INTENT_STATUS_CHANGE.equals(action)) {
                // Status changes that arrive before any successful play are ignored.
                if (trackLoader != null) {
                    // A missing or unknown STATUS extra makes valueOf throw.
                    trackLoader.onStatusChanged(intent.getStringExtra(AudioCacheService.EXTRA_FILE),
                            CacheItem.CacheItemState.valueOf(intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.STATUS")));
                    // Checked after each status change, so a failure that TrackListener recorded
                    // shows as a toast at once.
                    showLoadError();
                }
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                Playlist playlist = managerPlaylist();
                // Cleared even when the manager has no playlist, which leaves an empty list.
                tracks.clear();
                if (playlist != null)
                    tracks.addAll(playlist.tracks);
                // Every row is rebound, which reattaches the click handlers to the new items.
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Other player screens switch the same service to their own file, so each connection
            // switches it back to this one.
            cache.switchCache(cacheFile());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    // The screen's playlist and its manager

    protected String playlistId() {
        // Subclasses return their own id, which names the playlist and cache files.
        return "1606406369";
    }

    /**
     * The files, titles, descriptions and track types the playlist is built from.
     */
    protected int[] playlistArrays() {
        return new int[] {R.array.files_1606406369, R.array.titles_1606406369, R.array.descriptions_1606406369, R.array.track_types_1606406369};
    }

    /**
     * The manager's load request for filename; the receiver's EXPAND request reuses its component.
     */
    protected Intent loadIntent(String filename) {
        return Audioplayer_1606406369_3103882295_PlaylistManager.createLoadIntent(this, filename);
    }

    protected String managerPrefix() {
        return Audioplayer_1606406369_3103882295_PlaylistManager.getActionPrefix();
    }

    protected Playlist managerPlaylist() {
        return Audioplayer_1606406369_3103882295_PlaylistManager.getLoadedPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1606406369_3103882295_PlaylistManager.setLoadedPlaylist(playlist);
    }

    // The screen's listeners and the fields they fill

    protected TrackLoader.Listener trackListener(AudioItem item) {
        // These hooks let subclasses supply their own listeners; each default binds this activity
        // and the given item.
        return new TrackListener(this, item);
    }

    protected TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ShowTrackInfo(this, item);
    }

    protected Runnable noTrackInfo(AudioItem item) {
        return new ShowNoTrackInfo(this, item);
    }

    protected Runnable trackInfoFailed() {
        return new ShowTrackInfoFailed(this);
    }

    /**
     * The path of the track whose load failed last, cleared once taken; null if none.
     */
    protected String takeLoadError() {
        String error = lastErrorMessage;
        lastErrorMessage = null;
        return error;
    }

    protected boolean isInfoShown() {
        return infoDialogVisible;
    }

    protected void onInfoDismissed() {
        infoDialogVisible = false;
    }

    final String playlistFile() {
        // Example: id 1606406369 gives playlist_1606406369.
        return "playlist_" + playlistId();
    }

    final String cacheFile() {
        return "cache_" + playlistId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(AudioCacheService.AUDIO_CACHE_SERVICE_INTENT_STATUS_CHANGE);
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so an early PLAYLIST_LOADED reply is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(loadIntent(playlistFile()));
        // Started as well as bound, so the cache service keeps running after this screen unbinds.
        startService(new Intent(AudioCacheService.AUDIO_CACHE_SERVICE_ACTION_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    /**
     * The intent of a finished download's autoplay: its data is the track to play.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every track with the matching path is played; an intent without data, or with an unknown
        // URL, does nothing.
        for (AudioItem item : tracks)
            if (intent.getData() != null && item.path.equals(intent.getData().toString()))
                play(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        // A cancelled AsyncTask skips onPostExecute, so no dialog callback reaches a destroyed
        // screen.
        if (infoReader != null)
            infoReader.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays item from the cache, or downloads it first; with autoplay set in the settings, the
     * download's end brings its intent back to this screen, which plays it.
     */
    void play(AudioItem item) {
        // Autoplay is true when the setting was never stored.
        boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsActivity.KEY_AUTOPLAY, true);
        // Reopens this class, subclasses included, with the track URL as data, which onNewIntent
        // matches against each track's path.
        Intent playIntent = new Intent(this, getClass()).setData(Uri.parse(item.path));
        TrackLoader loader = new TrackLoader(cache, item, trackListener(item));
        // Only a loader that started is kept; a failed start leaves the previous loader in place.
        if (loader.load(autoplay, PendingIntent.getActivity(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT)))
            trackLoader = loader;
        // Shows at once any error the listener recorded while loading.
        showLoadError();
    }

    void showLoadError() {
        String error = takeLoadError();
        if (error != null)
            Toast.makeText(this, getString(R.string.unable_to_load_track, error), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows dialog 3 while the cached file's tags are read, then dialog 2 with them; a track not
     * in the cache gets dialog 2 without tags.
     */
    void showTrackInfo(AudioItem item) {
        if (isInfoShown())
            return;
        // Dialog 3 cannot be cancelled, so every path below must remove it.
        showDialog(3);
        if (cache != null && cache.isDownloaded(item.path))
            infoReader = new InfoReader(trackInfoCallback(item), trackInfoFailed()).execute(cache.getFilePath(item.path));
        else
            trackList.post(noTrackInfo(item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissal clears infoDialogVisible, so the next long press works again.
            dialog.setOnDismissListener(d -> onInfoDismissed());
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays a loaded track through AudioService.
     */
    static void playTrack(Audioplayer_1606406369_3103882295 activity, AudioItem item, TrackData trackData) {
        // The file path is wrapped as a file URI; AudioService reads the path back out of it.
        activity.startService(new Intent(AudioService.ACTION_PLAY, Uri.fromFile(new File(trackData.filePath)), activity, AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Makes dialog 2's text from the info fields.
     */
    static void makeInfoText(Audioplayer_1606406369_3103882295 activity) {
        // The resource takes six arguments in this order: title, artist, album, genre, comment,
        // description.
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    /**
     * The tags have been read: the reader is done with.
     */
    static void clearInfoReader(Audioplayer_1606406369_3103882295 activity) {
        activity.infoReader = null;
    }

    /**
     * Drops dialog 2 as made for an earlier track, so that showDialog(2) makes it anew.
     */
    static void removeInfoDialog(Audioplayer_1606406369_3103882295 activity) {
        // Activity-managed dialogs are kept by id and get their message only when created, so a
        // stale dialog 2 would show the old text.
        activity.removeDialog(2);
    }

    /**
     * Reads a file's tags off the main thread and hands them to the callback, or runs failed.
     */
    static final class InfoReader extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;
        private final Runnable failed;
        /**
         * Set only when the read returned normally, so a null result still counts as success and
         * goes to the callback.
         */
        private volatile boolean read;

        InfoReader(TrackInfoCallback callback, Runnable failed) {
            this.callback = callback;
            this.failed = failed;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            try {
                TrackInfo info = TrackInfo.read(paths[0]);
                read = true;
                return info;
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (read)
                callback.onTrackInfo(info);
            else
                failed.run();
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous holder is enough, because the row is the built-in two-line layout.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            // Handlers are set on every bind because recycled rows show other items.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Connects TrackLoader to the screen: a loaded track is played, and a failed one is recorded
     * for showLoadError.
     */
    static final class TrackListener implements TrackLoader.Listener {
        final Audioplayer_1606406369_3103882295 activity;
        final AudioItem item;

        TrackListener(Audioplayer_1606406369_3103882295 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(TrackData trackData) {
            Audioplayer_1606406369_3103882295.playTrack(this.activity, this.item, trackData);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only ERROR_FAILED and ERROR_NOT_STARTED are kept as the last error message, and other
            // codes are ignored.
            if (code == TrackLoader.ERROR_FAILED || code == TrackLoader.ERROR_NOT_STARTED) {
                this.activity.lastErrorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1606406369_3103882295 activity;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1606406369_3103882295 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 goes first, and the reader reference is dropped because the read has
            // finished.
            this.activity.removeDialog(3);
            Audioplayer_1606406369_3103882295.clearInfoReader(this.activity);
            this.activity.infoTitle = this.item.title;
            // A successful read with no tags gives empty artist, album and genre.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // The comment field is always empty.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_1606406369_3103882295.makeInfoText(this.activity);
            this.activity.infoDialogVisible = true;
            // Removed after infoText is set, so the new dialog 2 shows this track's text.
            Audioplayer_1606406369_3103882295.removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class ShowNoTrackInfo implements Runnable {
        final Audioplayer_1606406369_3103882295 activity;
        final AudioItem item;

        ShowNoTrackInfo(Audioplayer_1606406369_3103882295 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same steps as ShowTrackInfo with every tag empty; the dialog is built only at
            // showDialog, so removing it before makeInfoText is fine.
            this.activity.removeDialog(3);
            Audioplayer_1606406369_3103882295.clearInfoReader(this.activity);
            Audioplayer_1606406369_3103882295.removeInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_1606406369_3103882295.makeInfoText(this.activity);
            this.activity.infoDialogVisible = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Runs when reading threw. infoDialogVisible stays unset, so another long press can try again.
     */
    static final class ShowTrackInfoFailed implements Runnable {
        final Audioplayer_1606406369_3103882295 activity;

        ShowTrackInfoFailed(Audioplayer_1606406369_3103882295 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
