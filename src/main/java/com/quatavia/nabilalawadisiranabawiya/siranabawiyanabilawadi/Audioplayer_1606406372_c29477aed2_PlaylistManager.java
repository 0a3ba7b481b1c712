/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports their outcomes through local broadcasts. A LOAD reads a playlist file, checks its
 * age and keeps the result in a static field. EXPAND and SAVE work from that stored playlist, so
 * each needs an earlier LOAD or setLoadedPlaylist call, or it ends in an error status. Each step
 * records a LoadStatus both in a field and in private shared preferences, which the static
 * isLoading, isSaving and isExpanding queries read. A CANCEL intent is acted on as soon as it
 * arrives, in onStartCommand, rather than when the queue reaches it.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606406372_c29477aed2_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix. Without its trailing dot, it is also the shared
     * preferences file name used by readStatus and saveStatus.
     */
    private static final String prefix = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406372_c29477aed2.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, so senders and receivers must build them from these
     * constants and not from prefix.
     */
    private static final String extraPrefix = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.";
    // LOAD: loads a playlist file (expects FILENAME extra)
    // SAVE: saves the loaded playlist (expects FILENAME extra)
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    /**
     * EXPAND appends tracks from four string-array resources to the loaded playlist. CANCEL stops
     * the current load or expansion.
     */
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";
    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    // MAX_AGE: max milliseconds that can exist between now and the playlist file's timestamp.
    // An older playlist is reported as stale and not loaded; 0 disables the check.
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    /**
     * When true and a filename is given, the expanded playlist is written to that file right after
     * the EXPANDED broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    /**
     * These go through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    /**
     * Static, so the playlist outlives the service instance, which stops once its intent queue is
     * empty. LOAD and EXPAND set it; EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Starts false in each service instance; only onStartCommand sets it, to true, when a CANCEL
     * intent arrives.
     */
    private volatile boolean cancelled;

    public Audioplayer_1606406372_c29477aed2_PlaylistManager() {
        super("Audioplayer_1606406372_c29477aed2_PlaylistManager");


    }

    /**
     * Builds a LOAD intent with max age 0, so files loaded through it are never rejected as stale.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1606406372_c29477aed2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist built from the file, or null. In every null case except cancellation,
     * setStatus records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist p = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            // FileNotFoundException must be caught before its superclass IOException; in the other
            // order the compiler rejects the second catch as unreachable.
            try {

                // The time is taken before the read, so a slow read does not count toward the
                // file's age.
                long startMs = System.currentTimeMillis();
                playlistFile.read(this, filename);

                // A cancelled read leaves the status unchanged, and the caller reports it. A failed
                // read is ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    p = null;
                    if (playlistFile.isFailed())
                        setStatus(LoadStatus.ERROR_LOADING);

                } else {
                    // Example: with max age 1000, startMs 5000 and timestamp 3500, the age is 1500
                    // and the file is STALE. A timestamp of 6000 gives -1000, which is also STALE.
                    long ageMs = startMs - playlistFile.timestamp;

                    if ((maxAgeMillisecs > 0) && ((ageMs < 0) || (ageMs > maxAgeMillisecs))) {
                        p = null;
                        setStatus(LoadStatus.STALE);
                    } else {
                        p = playlistFile.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(p);

                    }
                }
            } catch (FileNotFoundException e) {
                p = null;
                setStatus(LoadStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                p = null;
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reads the status that saveStatus persisted, so other components can query it without a
     * reference to the service. It returns UNKNOWN if nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper c) {
        LoadStatus newStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            // Only names written by saveStatus through name() are stored, so valueOf finds a
            // matching constant.
            newStatus = LoadStatus.valueOf(prefs.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));
        }

        return newStatus;
    }

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without going through LOAD.
     */
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * If the playlist is null, the filename is null or empty, or the write throws IOException,
     * this ends in ERROR_SAVING and an error broadcast. Otherwise it ends in SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saved = false;

        if ((p != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(p);

            if (playlistFile != null) {

                try {
                    playlistFile.write(this, filename);
                    saved = true;
                    setStatus(LoadStatus.SAVED);
                    sendSavedBroadcast(filename);


                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }

        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field and persists the status, so the static queries stay in step with the
     * worker thread.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the next
     * step runs.
     */
    private void saveStatus(String sharedPrefKey, LoadStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString(sharedPrefKey, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out. Receivers get the reason from the status
     * extra.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper c) {
        LoadStatus status = readStatus(c);

        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    /**
     * Returns true during EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper c) {
        LoadStatus status = readStatus(c);

        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, a running loader is not cancelled. Otherwise an active read
        // or write is marked cancelled, and a running or pending expansion is cancelled.
        if (status != LoadStatus.SAVING) {
            if ((playlistFile != null) &&
                    (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning()|| expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // This default applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist p = null;

                if ((filename != null) && (!"".equals(filename))) {
                    p = loadPlaylist(filename, maxAge);

                    // A cancelled read leaves the status at LOADING, so this is where it becomes
                    // CANCELLED_LOADING.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (p != null) {

                        if (p != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = p;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status that loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // This local shadows the static field of the same name.
                Playlist loadedPlaylist = getLoadedPlaylist();
                Playlist p = null;
                boolean waitingToSave = false;

                if (loadedPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // The id is kept for the error broadcasts sent after expansion.
                String loadedPlaylistId = loadedPlaylist.id;

                // A missing id extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot find, so callers must supply all
                // four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    waitingToSave = true;
                }

                // A cancel that arrived before expansion started ends the request here without
                // building anything.
                if (cancelled) {
                    p = null;
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                loadedPlaylist.title);

                        if (expander != null) {
                            final String[] tracks = res.getStringArray(filesResId);
                            final String[] newTitles = res.getStringArray(newTitlesResId);
                            final String[] newDescriptions = res.getStringArray(newDescriptionsResId);
                            final String[] newTrackTypes = res.getStringArray(newTrackTypesResId);

                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.genre = loadedPlaylist.genre;
                            expander.artworkUrl = loadedPlaylist.artworkUrl;
                            // The expander copies the old playlist's metadata, appends the new
                            // tracks and builds a new playlist; the stored one is not changed
                            // here.
                            p = expander.addTracks(tracks, newTitles,
                                    newDescriptions, newTrackTypes).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylistId);
                } else if (p != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);


                    if (p != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The class qualifier is needed because the local variable hides the
                        // static field.
                        Audioplayer_1606406372_c29477aed2_PlaylistManager.loadedPlaylist = p;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    if (waitingToSave) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; this earlier call marks the request as started
                // before the playlist is fetched.
                setStatus(LoadStatus.SAVING);

                savePlaylist(getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread when the intent arrives, so it can stop work that
        // onHandleIntent is doing on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
