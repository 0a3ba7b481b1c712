/*
 * Manages an audio download cache inside an Android service that can be bound or started. One
 * current AudioCacheMap, named by currentFilename, keeps each URL's file path, download flag and
 * state. A static registry maps cache file names to maps, and the saver and loader services are
 * started with only a name. Public calls and start intents hand work to AudioCacheSaver,
 * AudioCacheLoader, FileDownloader and AudioCacheUpdater. Their outcomes return as local
 * broadcasts, which the four inner receivers turn into map updates and this service's own
 * AudioCache.broadcast.* messages. Downloads share one foreground notification, and a counter plus
 * a set of pending URLs decide when it is dropped and the cache saved.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the cache state, holds the bookkeeping that ties asynchronous helper-service results
 * back to the request that started them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry of cache maps keyed by cache file name, shared by every instance and
     * created lazily in registerCache. It outlives onDestroy, so a registered map stays reachable
     * after this service is gone.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * The map all item calls act on. It is replaced by setCurrentCache and by a merge-and-delete
     * load, and it is null after onDestroy, which is why every interface method checks it first.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the file the current map belongs to; "" means the map is not yet tied to a file. It
     * is sent with each download so results can be matched to this cache.
     */
    private String currentFilename = "";
    /**
     * Stamped by statusCallback on every item status change and after loads. Together with
     * lastSaveTime it decides whether a save is needed; both start at 0, so a fresh service counts
     * as unchanged.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver confirms the save now in flight. Example: a change at 1000 and a
     * confirmation arriving at 1500 make hasChangesSinceSave false until the next change.
     */
    private long lastSaveTime;

    /**
     * Used when the last download finishes and in onDestroy. It saves the current map under
     * currentFilename, and startSaver drops the request when the name is empty.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Name of the save in flight, "" when none; startSaver uses it to refuse a second save of the
     * same file, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, "" when none; loadCache refuses a duplicate request and the
     * loader receiver ignores cancel and error results for other names.
     */
    private String loaderFilename;
    /**
     * A load to start once the current save ends. The saver receiver runs it on any outcome, and
     * loadCache clears it when that name gets loaded.
     */
    private String pendingFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheApi.CacheStatusListener statusListener;
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through this in-process
     * manager, so the messages stay inside the app.
     */
    LocalBroadcastManager localBroadcastManager;

    // Download management
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused by all download notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose downloads this service is tracking. It is created on the first add and set back
     * to null when it empties, so isPending must treat null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started through startForegroundNotification and not yet ended. It is
     * clamped at zero when decremented; reaching zero triggers a save and removes the foreground
     * notification.
     */
    private int activeDownloads;

    /**
     * Passed to every AudioCacheMap this service creates or adopts, so the map can report the
     * outcome of its own file deletions as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String filename, String filePath, boolean success) {
            // On failure the message names the file path, while EXTRA_FILE carries the item name.
            if (success)
                broadcastDeleted(filename, filePath);
            else
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Attached to the current map as its statusListener. Every item state change marks the cache
     * as changed and announces it to the app.
     */
    private AudioCacheApi.CacheStatusListener statusCallback = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
            // Moving lastChangeTime past lastSaveTime makes the next conditional save go ahead.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(AUDIO_CACHE_SERVICE_INTENT_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers must convert it back with
            // CacheItemState.valueOf.
            statusIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.STATUS", state.name());
            statusIntent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(statusIntent);
            // An optional direct listener gets the same callback after the broadcast has been
            // sent.
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, state);
        }
    };

    /**
     * The map is built here with only the delete callback; the status listener is attached in
     * onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    }

    /**
     * Each bind returns a fresh binder wrapping this instance, through which clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Prepares the notification channel, makes sure a usable map exists and registers the four
     * receivers. Each receiver is guarded by a null check, so a repeated call does not register
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; older versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the channel id used in getNotificationBuilder, or
            // the download notification has no channel on O and later.
            NotificationChannel androidChannel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            androidChannel.setShowBadge(false);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);

            notificationManager.createNotificationChannel(androidChannel);
        }

        // AudioCacheMap.EMPTY is treated like a missing map and replaced with a new, empty one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        // From here on every state change in the map runs statusCallback, which stamps
        // lastChangeTime and broadcasts.
        cacheMap.statusListener = statusCallback;

        // Listens for the FileDownloader's started, progress, finished, cancelled and error
        // messages. Any cache's downloads get through, and the receiver filters them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Save results are matched by name against savingFilename, which starts out as "" so no
        // save counts as in flight.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Load results, including a missing file, are matched against loaderFilename, which starts
        // out as "" here.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }

        // The updater reports when it has recorded a download into a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Order matters: receivers go first, then the save, then the map is dropped. The save must run
     * while cacheMap is still set, and savingFilename was just reset to "", so the save is never
     * blocked by a save already in flight. Because the saver receiver is already gone, no SAVED
     * broadcast is handled for this save.
     */
    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache if needed
        saveIfChanged();

        // Clean up cacheMap listeners
        if (cacheMap != null) {
            // The map may remain in the static registry. Clearing its listeners stops it from
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Start intents are dispatched by action. START and SET_ITEM only make sure the service is
     * running, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(AUDIO_CACHE_SERVICE_ACTION_START)) {
            // Nothing to do
        } else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current cache name; if that is empty
            // too, saveCache and loadCache drop the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // Check if we should only save if there are changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last confirmed save. Without it, the save runs even when nothing changed.
            if (onlyIfChanged && !hasChangesSinceSave()) {
                // No changes, skip saving
            } else {
                saveCache(filename);
            }
        } else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        } else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD)) {
            // Start download via intent
            String url = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed through to the downloader and fired when the
            // download completes with autoplay set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals(AUDIO_CACHE_SERVICE_ACTION_DELETE)) {
            // Delete item via intent
            String url = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI");
            // The boolean result of deleteItem has no caller here, so failures reach the app only
            // through the ERROR broadcast, and only when the asynchronous delete fails.
            deleteItem(url);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The builder is lazy and shared, so content text and progress set for one notification stay
     * on later ones unless overwritten; downloadFile resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call counts one more active download, and all calls share one notification id.
     * PROGRESS updates replace this same notification through notify.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The ArraySet ignores duplicates, so a URL added both by downloadFile and by the DOWNLOADING
     * broadcast is stored once.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(uri);
    }

    /**
     * Safe to call with a null URI or before any download; it returns false in both cases.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() == 0)
            return;
        SharedPreferences settings = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFS_NAME, MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean(AUDIO_CACHE_SERVICE_PREFS_NOT_FOUND_PREFIX + file, true);
        editor.apply();
    }

    /**
     * Returns without doing anything for an empty name, a null map, or a name whose save is
     * already running.
     */
    private void startSaver(String filename, AudioCacheMap theCache) {
        if (filename == null || filename.length() == 0 || theCache == null || filename.equals(savingFilename))
            return;

        // The intent carries only the name, so the map is first published in the registry under
        // that name. A foreground start is used because the saver is started from a background
        // service.
        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, theCache);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes filename the current cache. If the registry has no map for it, a new empty map becomes
     * current and a load from disk starts; the loader's LOADED result later calls back here. If a
     * map is registered, it is adopted with this service's listeners, and with merge set the
     * previous map's entries are merged into it first. Example: an unnamed map holding one
     * download, switched to a registered map for "a", becomes that map with the download added.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap theCache = getCache(filename);
        if (theCache == null) {
            // Start from a new cache
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            // Reuse an existing cache
            theCache.deleteListener = deleteCallback;
            theCache.statusListener = statusCallback;
            // Merging a map into itself is skipped, as is a merge when there is no previous map.
            if (merge && cacheMap != null && theCache != cacheMap)
                theCache.mergeFrom(cacheMap);
            cacheMap = theCache;
        }
        currentFilename = filename;
    }

    /**
     * Starts the loader for filename, unless the name is empty or that file is already loading;
     * the result returns through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loaderFilename))
            return;

        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loaderFilename = filename;
        AudioCacheService.this.startService(loadIntent);
        // Starting the load satisfies any deferred request for the same file.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A general error with EXTRA_FILE set to "", used when there is no specific item or message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded cache has been made current or merged in; EXTRA_FILENAME names the file
     * that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_INTENT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; receivers cannot tell the two apart from
     * this broadcast alone.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_INTENT_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast when a file is downloaded successfully
    final void broadcastDownloaded(String url, String path) {
        // Also sent for downloads belonging to a cache file other than the current one, once the
        // updater has recorded them.
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_INTENT_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI", url);
        intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast when a file is already in the cache
    private void broadcastAlreadyInCache(String url, String path) {
        // Sent by downloadFile in place of a download when the file already exists on disk and
        // overwrite is off.
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_INTENT_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI", url);
        intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast when a file is deleted successfully
    final void broadcastDeleted(String url, String path) {
        // Reports a finished delete, from deleteItem or from the map's own deletions through
        // deleteCallback.
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_SERVICE_INTENT_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI", url);
        intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast when an error occurs with a custom message
    final void broadcastErrorMessage(String url, String errorMessage) {
        // Shares the ERROR action with broadcastError but adds the message, and EXTRA_FILE names
        // the item, so listeners tell the two apart by those extras.
        Intent errorIntent = new Intent();
        errorIntent.setAction(AUDIO_CACHE_SERVICE_INTENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    // Receiver for notifications from AudioCacheUpdater (downloaded items updates)
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // KEY carries the downloaded URL and PATH the local file, the names
            // FileDownloaderReceiver used when forwarding.
            String action = intent.getAction();

            if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Item was saved to downloaded items
                String fromUri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.PATH");

                    // Handle autoplay if requested
                    if (intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so a stale autoplay target
                                // never stops the completion handling below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Check if this was a pending download that needs to decrement counters
                    if (isPending(fromUri)) {
                        // Remove from pending
                        if (pendingDownloads != null) {
                            // Emptied sets go back to null, matching addPendingDownload's lazy
                            // creation.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast download complete
                        broadcastDownloaded(fromUri, toPath);

                        // Decrement counter
                        --activeDownloads;
                        // The last active download ending saves the cache if it changed and takes
                        // down the foreground notification. Clamping stops a surplus end event
                        // from driving the count below zero. Example: two downloads start, count
                        // 2; two SAVED results bring it to 0 and run the cleanup once.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Non-pending item saved, just broadcast
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update was cancelled
                String fromUri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.KEY");
                // A cancelled update only ends a pending download's count; nothing is broadcast to
                // the app for it.
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // Remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Decrement counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Update failed
                String fromUri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.KEY");
                // A failed update also ends the pending count, with no error broadcast from this
                // branch.
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // Remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Decrement counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of the saver started by startSaver. Only a result for the file in
     * savingFilename counts; any other name is ignored. Every accepted outcome clears
     * savingFilename and then starts a deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when the confirmation arrives, which is what
                    // hasChangesSinceSave compares against.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AUDIO_CACHE_SERVICE_INTENT_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Loads wait until the save finishes, so a file is read only after its latest
                    // state has been written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime untouched, so the changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saving failed
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save also leaves lastSaveTime untouched, so a later conditional save
                // tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of both kinds of load: a plain load of the current file started by
     * loadCache, and a merge-and-delete load started by mergeAndDeleteCache, marked by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete: the map loaded from filename absorbs the current entries,
                    // becomes the current map under currentFilename, and the old file and its
                    // registry entry are removed.
                    if (intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.MERGE_AND_DELETE", false)) {
                        // Merging the current file into itself is refused, because the steps below
                        // would delete it.
                        if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
                            return;

                        // We are being asked to merge the current cache with
                        // the specified cache and then delete the specified cache
                        AudioCacheMap theCache = AudioCacheService.getCache(filename);
                        if (theCache == null)
                            return;

                        theCache.deleteListener = deleteCallback;
                        theCache.statusListener = statusCallback;
                        if (theCache != cacheMap && cacheMap != null)
                            theCache.mergeFrom(cacheMap);
                        cacheMap = theCache;
                        // Re-registering under the current name makes the merged map the one later
                        // saves and lookups find.
                        AudioCacheService.registerCache(currentFilename, cacheMap);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory, where cache files are kept.
                        File file = AudioCacheService.this.getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists())
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // The result is not used
                                }
                            }).execute(path);
                        // Flagging the file as not found stops mergeAndDeleteCache from asking for
                        // it again, even if the background delete fails.
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && caches != null)
                            caches.remove(filename);
                        // The merge changed the current cache, so it is marked dirty and the next
                        // conditional save writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (filename.equals(currentFilename)) {
                        // The current cache file has been loaded, switch to it
                        setCurrentCache(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.MERGE_AND_DELETE", false))
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Load errors during merge-and-delete are ignored; only the plain load in flight
                // reports one.
                if (!intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.MERGE_AND_DELETE", false) &&
                    filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader messages. isCurrentRequest is true when the download was started for
     * the current cache file. The other filter, cacheMap.isDownloaded(uri), lets results for URLs
     * the current map already marks as downloaded update it even when they were requested for
     * another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // If the extra is missing, the download counts as belonging to another cache file.
            boolean isCurrentRequest = cacheFilename != null && cacheFilename.equals(currentFilename);

            // Handle download status messages from FileDownloader
            if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download started
                String uri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI");
                // Filtered like the other messages, so downloads for other caches neither change
                // this map nor add pending entries.
                if (uri != null && uri.length() > 0 && (isCurrentRequest || cacheMap.isDownloaded(uri))) {
                    String path = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH");

                    // Update cacheMap state
                    cacheMap.setState(uri, CacheItem.CacheItemState.DOWNLOADING);

                    // Track as active download
                    addPendingDownload(uri);

                    // Broadcast the new state
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AUDIO_CACHE_SERVICE_INTENT_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File was downloaded successfully
                String uri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentRequest || cacheMap.isDownloaded(uri)) {
                        // Update the map with the new downloaded file
                        String path = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH");
                        // The flag is set before the state, so a listener reacting to DOWNLOADED
                        // already sees the item as downloaded.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheItemState.DOWNLOADED);

                        // Handle autoplay if requested
                        if (intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Check if this was a pending download that needs to decrement counters
                        boolean wasPending = isCurrentRequest || isPending(uri);

                        // Remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast download complete
                        broadcastDownloaded(uri, path);

                        if (wasPending) {
                            // Decrement counter
                            --activeDownloads;
                            // Finishing the last active download saves the cache and drops the
                            // foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);                            }
                        }
                    }

                    // A download for another cache file is forwarded to AudioCacheUpdater, which
                    // records it in that file; its SAVED reply arrives at
                    // AudioCacheUpdaterReceiver. A result that also matched the current map
                    // through isDownloaded gets both updates.
                    if (!isCurrentRequest) {
                        // Tell the AudioCacheUpdater service to update
                        // the list of downloaded items
                        String path = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                            uri != null && uri.length() > 0 &&
                            path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // Forward all download options to the updater
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updateIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.KEY", uri);
                            updateIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress update
                String uri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI");
                // Progress only updates the notification; the map's progress value is left
                // unchanged.
                if (uri != null && uri.length() > 0 && (isCurrentRequest || cacheMap.isDownloaded(uri))) {
                    long progressBytes = intent.getLongExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.PROGRESS_BYTES", 0);
                    long maxBytes = intent.getLongExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH");

                    // Extract filename from path
                    String filename = "";
                    if (toPath != null) {
                        // The name is the part after the last slash, or after the last backslash
                        // if there is no slash. Example: "/files/audio/a.mp3" gives "a.mp3", and
                        // "a.mp3" stays whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        filename = lastSlash >= 0 ? toPath.substring(lastSlash + 1) : toPath;
                    }

                    // Update notification with progress
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)maxBytes, (int)progressBytes, false)
                            .build();
                    // Using the foreground notification's id replaces that notification rather
                    // than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String uri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A download for a cache file switched away from still ends its pending entry.
                    if (isCurrentRequest || cacheMap.isDownloaded(uri))
                        cacheMap.setState(uri, CacheItem.CacheItemState.CANCELLED);
                    if (isCurrentRequest || isPending(uri)) {
                        // Remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Decrement counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);                        }
                    }
                }
            } else if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error
                String uri = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Only items this map tracks get the ERROR state and an error broadcast. With
                    // an empty message, a general error goes out without naming the URL.
                    if (isCurrentRequest || cacheMap.isDownloaded(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(uri, errorMessage);
                        else
                            broadcastError();
                    }
                    // A download for a cache file switched away from still ends its pending entry.
                    if (isCurrentRequest || isPending(uri)) {
                        // Remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Decrement counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    // Service lifecycle intents
    public static final String AUDIO_CACHE_SERVICE_ACTION_START = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.action.START";
    public static final String AUDIO_CACHE_SERVICE_PREFS_NAME = "AudioCacheService";
    /**
     * Must match the literal prefix mergeAndDeleteCache uses when reading the flag, or flagged
     * files would be merged again.
     */
    private static final String AUDIO_CACHE_SERVICE_PREFS_NOT_FOUND_PREFIX = "notfound_";

    // Download operation intents
    public static final String AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.action.DOWNLOAD";

    // Cache items to delete
    public static final String AUDIO_CACHE_SERVICE_ACTION_DELETE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.action.DELETE";

    // Cache management intents
    public static final String AUDIO_CACHE_SERVICE_ACTION_SET_ITEM = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.action.SET_ITEM";
    public static final String AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.action.SAVE_CACHE";
    public static final String AUDIO_CACHE_SERVICE_ACTION_LOAD_CACHE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.action.LOAD_CACHE";

    // Local broadcast message intents
    public static final String AUDIO_CACHE_SERVICE_INTENT_STATUS_CHANGE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.STATUS_CHANGE";
    public static final String AUDIO_CACHE_SERVICE_INTENT_ERROR = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.ERROR";
    public static final String AUDIO_CACHE_SERVICE_INTENT_LOADED = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.LOADED";
    public static final String AUDIO_CACHE_SERVICE_INTENT_CANCELLED = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_SERVICE_INTENT_SAVED = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.SAVED";
    public static final String AUDIO_CACHE_SERVICE_INTENT_DOWNLOADING = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIO_CACHE_SERVICE_INTENT_DOWNLOADED = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.DOWNLOADED";
    public static final String AUDIO_CACHE_SERVICE_INTENT_DELETED = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.DELETED";
    public static final String AUDIO_CACHE_SERVICE_INTENT_ALREADY_IN_CACHE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Request parameters used in intent extras
    public static final String EXTRA_FILENAME = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FILENAME";
    public static final String EXTRA_FILE = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FILE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUDIO_CACHE_FILENAME";

    /**
     * A null map removes the entry and an empty name is ignored. Putting a map under an existing
     * name replaces the earlier map, which is how a merge-and-delete load re-registers the current
     * name.
     */
    public static void registerCache(String filename, AudioCacheMap data) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // The map is created on first use; ConcurrentHashMap allows reads from other threads while
        // this service updates it.
        if (caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (caches == null) {
            return;
        }

        if (data != null)
            caches.put(filename, data);
        else
            caches.remove(filename);
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null)
            return null;
        else
            return caches.get(filename);
    }

    // Ask the loader to merge the given cache file into the current cache and then delete it
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = getSharedPreferences(AUDIO_CACHE_SERVICE_PREFS_NAME, MODE_PRIVATE);
            if (settings != null)
                notFound = settings.getBoolean("notfound_" + filename, false);
        }
        if (!notFound && !filename.equals(currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.MERGE_AND_DELETE", true);
            // A plain startService is used, and loaderFilename is not set, so this request never
            // blocks or is blocked by a regular load.
            this.startService(loadIntent);
        }
    }

    // Interface functions
    public final void setItemFlag(String name, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setFlag(name, downloaded);
    }

    public final void setItemState(String name, CacheItem.CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setState(name, state);
    }

    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    public final void setItemProgressState(String url, int progress, CacheItem.CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setProgressState(url, progress, state);
    }

    /**
     * If the map already belongs to a file, it is registered and saved under that name before the
     * switch, and the new file gets a fresh or registered map without merging. If the map has no
     * name yet, its entries are merged into the new cache so nothing recorded before the first
     * switch is lost. Switching to the current file does nothing.
     */
    public final void switchCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;

            // Before switching to the new cache, make sure the current cache gets saved
            if (currentFilename != null && currentFilename.length() > 0) {
                registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            } else {
                // Example: downloads recorded while currentFilename was "" are merged into the map
                // for the first file switched to.
                setCurrentCache(filename, true);
                return;
            }
        }
        setCurrentCache(filename, false);
    }

    /**
     * Returns true when a download starts, is already pending, or is not needed because the file
     * already exists on disk. Returns false without a map or URL, or when NetworkUtils reports no
     * network. Each started download adds one to activeDownloads and raises the shared foreground
     * notification.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Check if a download is already pending for this URI
        if (isPending(url)) {
            // A pending URL is not started again, and the caller is still told the download is
            // under way.
            return true;
        }

        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }

        // Check if file is already downloaded (unless overwrite is true)
        if (!overwrite && cacheMap.hasFile(url)) {
            String existingPath = cacheMap.getFilePath(url);
            if (new File(existingPath).exists()) {
                // File already downloaded
                cacheMap.setState(url, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(url, existingPath);
                return true;
            }
        }

        // Check network availability before starting download
        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        // QUEUED lets cancelDownload cancel the item before the downloader reports DOWNLOADING.
        cacheMap.setState(url, CacheItem.CacheItemState.QUEUED);

        // Prepare download path and start downloader service
        new File(cacheMap.getDirectory()).mkdirs();
        String path = cacheMap.makeFilePath(url);

        cacheMap.setFilePath(url, path);

        // Start FileDownloader service directly with download options
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI", url);
        downloadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TO_PATH", cacheMap.getFilePath(url));
        downloadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY", autoplay);
        // The current cache name travels with the request and comes back in every downloader
        // broadcast, where it sets isCurrentRequest.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        downloadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            downloadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.AUTOPLAY_INTENT", pendingIntent);
        downloadIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.OVERWRITE", overwrite);
        // MIME types that must not be accepted
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // The foreground notification starts before the downloader, counting this download, with
        // the text reset from any earlier progress.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);

        // Track this as a pending download
        addPendingDownload(url);

        return true;
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome arrives later as a
     * CANCELLED broadcast, which sets the state and ends the pending count.
     */
    public final void cancelDownload(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return;
        }

        CacheItem.CacheItemState itemState = cacheMap.getState(url);
        if (itemState == CacheItem.CacheItemState.QUEUED || itemState == CacheItem.CacheItemState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.FROM_URI", url);
            cancelIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false without a map, a URL or a recorded file. Returns true when the
     * path is empty (nothing changes), when the file is already gone (flag cleared, READY), or
     * when an asynchronous delete was started, whose result is broadcast.
     */
    public final boolean deleteItem(String url) {
        // Nothing to do without a cache or a URL
        if (cacheMap == null || url == null || url.length() <= 0) {
            // Returns false here and when no file is recorded, so the caller knows nothing was or
            // will be deleted.
            return false;
        }

        boolean hasFile = cacheMap.hasFile(url);

        // Nothing to delete if the cache has no file for the item
        if (!hasFile)
            return false;

        String path = cacheMap.getFilePath(url);
        if (path == null || path.length() <= 0)
            return true;

        File file = new File(path);
        if (!file.exists()) {
            // A file already gone from disk only clears the flag and returns the item to READY; no
            // DELETED broadcast is sent.
            cacheMap.setFlag(url, false);
            cacheMap.setState(url, CacheItem.CacheItemState.READY);
            return true;
        }

        // The delete runs in the background, and the callback updates the map and broadcasts. The
        // map used is whichever is current when the result arrives.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cacheMap.setFlag(url, false);
                    cacheMap.setState(url, CacheItem.CacheItemState.READY);
                    broadcastDeleted(url, path);
                } else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * These getters return neutral values without a map: false, CacheItem.empty() or "".
     */
    public final boolean isDownloaded(String name) {
        return cacheMap != null ? cacheMap.isDownloaded(name) : false;
    }

    public final CacheItem getItem(String url) {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean hasFile(String filename) {
        return cacheMap != null ? cacheMap.hasFile(filename) : false;
    }

    public final String getFilePath(String filename) {
        return cacheMap != null ? cacheMap.getFilePath(filename) : "";
    }

    public final String getTempPath(String url) {
        return cacheMap != null ? cacheMap.getTempPath(url) : "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
}
