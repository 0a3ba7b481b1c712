/*
 * Exercises AudioCacheService end to end inside a fresh Host for each test. Requests arrive as
 * start commands, direct calls or binder calls, files come from LectureServer, and results are
 * observed as local broadcasts and saved cache files. Each test calls host.listen before
 * triggering work, so that no broadcast is missed, and then lets host.await pump the main looper
 * and the started services until its condition holds. AudioCacheMap, AudioCacheSaver and
 * AudioCacheLoader are also checked directly, without the service.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import static com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's extra names; keys are built by appending to it, e.g. X + "FROM_URI".
     */
    private static final String X = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.extra.";
    /**
     * Two files under stubs/audio served by LectureServer. Appending ?slow gives a separate cache
     * key whose content the server sends in delayed chunks.
     */
    private static final String FIRST = LectureServer.URL + "/audio/part1-lecture1.wav";
    private static final String SECOND = LectureServer.URL + "/audio/part1-lecture2.wav";

    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.cacheService;
    }

    /**
     * Explicit start command for the service; Host.runServices delivers it to the single instance
     * the test holds.
     */
    private Intent command(String action) {
        return new Intent(action, null, host.app, AudioCacheService.class);
    }

    /**
     * Makes name the current cache file, from the file if there is one, and waits for the load.
     */
    private void switchTo(String name) throws InterruptedException {
        // Either answer ends the wait, so switching to a name that has no file yet also returns.
        List<Intent> answers = host.listen(AUDIO_CACHE_SERVICE_INTENT_LOADED, AUDIO_CACHE_SERVICE_INTENT_ERROR);
        cache.switchCache(name);
        host.await("the load of " + name, () -> !answers.isEmpty());
    }

    private void download(String url) throws InterruptedException {
        // The request must be accepted; the wait then lasts until the background download marks
        // the URL downloaded.
        assertTrue(cache.download(url));
        host.await("the download of " + url, () -> cache.isDownloaded(url));
    }

    /**
     * Writes a saved cache file of capacity 10 in which each key is flagged downloaded with the
     * path /data/<key>. Those paths are never created, so only the map itself is tested.
     */
    private static void cacheFile(Context context, String name, String... downloadedKeys) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : downloadedKeys) {
            map.setFilePath(key, "/data/" + key);
            map.setFlag(key, true);
        }
        AudioCacheSaver.write(context, name, map);
    }

    @Test
    public void downloadsTracksIntoTheCacheAndSavesItOnceTheLastEnds() throws Exception {
        switchTo("cache_a");
        List<Intent> events = host.listen(AUDIO_CACHE_SERVICE_INTENT_DOWNLOADING, AUDIO_CACHE_SERVICE_INTENT_DOWNLOADED, AUDIO_CACHE_SERVICE_INTENT_SAVED);
        // Only the first download carries autoplay, so exactly one activity start is expected at
        // the end.
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, new Intent(host.app, Audioplayer_1606406369_3103882295.class), 0);
        // The first request goes through a start command with extras and the second through the
        // direct method, which covers both entry points.
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_DOWNLOAD)
                .putExtra(X + "FROM_URI", FIRST).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // The slow variant keeps the second download running long enough for its progress
        // notification to be seen.
        String second = SECOND + "?slow";
        assertTrue(cache.download(second));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the progress notification to report the maximum expected for this transfer.
        host.await("the progress notification", () -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 4142;
        });
        // The save must be the last event, after both downloads have ended.
        host.await("both downloads and the save", () -> cache.isDownloaded(FIRST) && cache.isDownloaded(second)
                && events.get(events.size() - 1).getAction().equals(AUDIO_CACHE_SERVICE_INTENT_SAVED));

        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(FIRST).state);
        // Byte-for-byte equal to the served files, so the query string changes only the key, not
        // the content.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/part1-lecture1.wav").toPath()), Files.readAllBytes(new File(cache.getFilePath(FIRST)).toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/part1-lecture2.wav").toPath()), Files.readAllBytes(new File(cache.getFilePath(second)).toPath()));
        assertTrue(cache.getFilePath(FIRST).startsWith(cache.getCacheDirectory()));
        List<String> actions = new ArrayList<>();
        // Keeps what follows the last dot of each action, giving names such as DOWNLOADED.
        for (Intent event : events)
            actions.add(event.getAction().substring(event.getAction().lastIndexOf('.') + 1));
        // The downloads run one after the other, each bracketed by DOWNLOADING and DOWNLOADED, and
        // a single SAVED follows the last one.
        assertEquals("[DOWNLOADING, DOWNLOADED, DOWNLOADING, DOWNLOADED, SAVED]", actions.toString());
        // The cache is saved under its own name in the app's private files.
        AudioCacheMap saved = AudioCacheLoader.read(host.app.getFileStreamPath("cache_a"));
        assertTrue(saved.isDownloaded(FIRST) && saved.isDownloaded(second));
        Intent played = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audioplayer_1606406369_3103882295.class.getName(), played.getComponent().getClassName());
        // No second activity start: the autoplay intent fired once.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void aTrackAlreadyInTheCacheIsNotFetchedAgain() throws Exception {
        switchTo("cache_a");
        List<Intent> saved = host.listen(AUDIO_CACHE_SERVICE_INTENT_SAVED);
        download(FIRST);
        // Lets the first download's save happen before the baseline request count is taken.
        host.await("the save", () -> saved.size() == 1);
        int requests = LectureServer.requests.get();
        List<Intent> events = host.listen(AUDIO_CACHE_SERVICE_INTENT_ALREADY_IN_CACHE, AUDIO_CACHE_SERVICE_INTENT_DOWNLOADING);
        // With overwrite false, a cached URL is answered from the cache: one ALREADY_IN_CACHE
        // broadcast carrying its path in TO_PATH, no DOWNLOADING, state READY and no server
        // request.
        assertTrue(cache.downloadFile(FIRST, false, false, null));
        host.await("the answer", () -> !events.isEmpty());
        assertEquals(AUDIO_CACHE_SERVICE_INTENT_ALREADY_IN_CACHE, events.get(0).getAction());
        assertEquals(cache.getFilePath(FIRST), events.get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(FIRST).state);
        assertEquals(1, events.size());
        assertEquals(requests, LectureServer.requests.get());

        // it counts as no download: the end of the next one still saves the cache
        download(SECOND);
        host.await("the save after the next download", () -> saved.size() == 2);

        // an overwrite fetches it again
        requests = LectureServer.requests.get();
        List<Intent> downloaded = host.listen(AUDIO_CACHE_SERVICE_INTENT_DOWNLOADED);
        assertTrue(cache.downloadFile(FIRST, true, false, null));
        host.await("the overwrite", () -> !downloaded.isEmpty());
        // Exactly one new server request for the overwrite.
        assertEquals(requests + 1, LectureServer.requests.get());
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        // Slow, so that the download is still running when it is cancelled.
        String slow = FIRST + "?slow";
        List<Intent> downloading = host.listen(AUDIO_CACHE_SERVICE_INTENT_DOWNLOADING);
        assertTrue(cache.download(slow));
        // Cancelling only after DOWNLOADING arrives makes this the running-download case rather
        // than the queued one.
        host.await("the download to start", () -> !downloading.isEmpty());
        cache.cancelDownload(slow);
        host.await("the cancel", () -> cache.getItem(slow).state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(cache.isDownloaded(slow));
        // Neither the final file nor the partial temp file may remain.
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(new File(cache.getTempPath(slow)).exists());
    }

    @Test
    public void aQueuedDownloadIsCancelledButALaterRequestIsNot() throws Exception {
        String slow = FIRST + "?slow";
        // Downloads run one at a time, so the slow first one keeps SECOND queued while it is
        // cancelled.
        assertTrue(cache.download(slow));
        assertTrue(cache.download(SECOND));
        host.await("the first download to start", () -> cache.getItem(slow).state == CacheItem.CacheItemState.DOWNLOADING);
        cache.cancelDownload(SECOND);
        host.await("the cancel", () -> cache.getItem(SECOND).state == CacheItem.CacheItemState.CANCELLED);
        // The running download is expected to have finished, unaffected, by the time the queued
        // cancel shows.
        assertTrue(cache.isDownloaded(slow));
        Thread.sleep(2);
        // A fresh request for the cancelled URL downloads normally.
        download(SECOND);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Makes LectureServer answer 404 for this path; the next Host start clears the set.
        LectureServer.missing.add("/audio/part1-lecture2.wav");
        String page = LectureServer.URL + "/index.html";
        List<Intent> errors = host.listen(AUDIO_CACHE_SERVICE_INTENT_ERROR);
        assertTrue(cache.download(SECOND));
        host.await("the error", () -> cache.getItem(SECOND).state == CacheItem.CacheItemState.ERROR && errors.size() == 1);
        assertEquals(SECOND, errors.get(0).getStringExtra(EXTRA_FILE));
        assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        // index.html is served as text/html. The service is expected to reject it as a download,
        // name the type in its error and leave no temp file.
        assertTrue(cache.download(page));
        host.await("the error", () -> cache.getItem(page).state == CacheItem.CacheItemState.ERROR && errors.size() == 2);
        assertEquals(page, errors.get(1).getStringExtra(EXTRA_FILE));
        assertTrue(errors.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isDownloaded(page));
        assertFalse(new File(cache.getTempPath(page)).exists());
    }

    @Test
    public void deletesACachedTrackOrSaysWhyNot() throws Exception {
        download(FIRST);
        String path = cache.getFilePath(FIRST);
        List<Intent> events = host.listen(AUDIO_CACHE_SERVICE_INTENT_DELETED, AUDIO_CACHE_SERVICE_INTENT_ERROR);
        // Delete through a start command, answered with DELETED. The item then stays known in
        // state READY but is no longer downloaded.
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_DELETE).putExtra(X + "FROM_URI", FIRST));
        host.await("the delete", () -> !events.isEmpty());
        assertEquals(AUDIO_CACHE_SERVICE_INTENT_DELETED, events.get(0).getAction());
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(FIRST));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(FIRST).state);

        download(SECOND);
        File undeletable = new File(cache.getFilePath(SECOND));
        // Replacing the cached file with a non-empty directory makes File.delete fail, which
        // drives the error branch.
        assertTrue(undeletable.delete() && undeletable.mkdir() && new File(undeletable, "inside").createNewFile());
        // The request is still accepted. The failure comes back as an ERROR broadcast with the
        // unable_to_delete_file message, and the item stays downloaded.
        assertTrue(cache.deleteItem(SECOND));
        host.await("the failed delete", () -> events.size() == 2);
        assertEquals(AUDIO_CACHE_SERVICE_INTENT_ERROR, events.get(1).getAction());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()), events.get(1).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(cache.isDownloaded(SECOND));
    }

    @Test
    public void savesTheCacheOnlyIfChangedWhenAskedSo() throws Exception {
        switchTo("cache_a");
        File file = host.app.getFileStreamPath("cache_a");
        List<Intent> saved = host.listen(AUDIO_CACHE_SERVICE_INTENT_SAVED);
        // A plain SAVE_CACHE writes the map, here including the new flag.
        cache.setItemFlag("key", true);
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE));
        host.await("the save", () -> saved.size() == 1);
        assertTrue(AudioCacheLoader.read(file).isDownloaded("key"));

        // Removing the file shows whether the next command writes it again.
        assertTrue(file.delete());
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE).putExtra(X + "ONLY_IF_CHANGED", true));
        // An always-true condition makes await run one pass, which delivers the command. The 100
        // ms pause then gives any background save time to broadcast before the count is checked.
        host.await("the command", () -> true);
        Thread.sleep(100);
        host.await("its answers", () -> true);
        assertEquals(1, saved.size());
        // Nothing changed since the last save, so ONLY_IF_CHANGED writes nothing.
        assertFalse(file.exists());

        Thread.sleep(2);
        // A state change counts as a change, so the same command now saves.
        cache.setItemState("key", CacheItem.CacheItemState.READY);
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_SAVE_CACHE).putExtra(X + "ONLY_IF_CHANGED", true));
        host.await("the save", () -> saved.size() == 2);
        assertTrue(file.exists());
    }

    @Test
    public void loadsCacheFiles() throws Exception {
        cacheFile(host.app, "cache_a", "one");
        switchTo("cache_a");
        assertTrue(cache.isDownloaded("one"));
        assertEquals("/data/one", cache.getFilePath("one"));

        cacheFile(host.app, "cache_a", "one", "two");
        List<Intent> answers = host.listen(AUDIO_CACHE_SERVICE_INTENT_LOADED, AUDIO_CACHE_SERVICE_INTENT_ERROR);
        // Without EXTRA_FILENAME the command reloads the current cache, picking up the rewritten
        // file's second key.
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_LOAD_CACHE));
        host.await("the load", () -> answers.size() == 1);
        assertEquals(AUDIO_CACHE_SERVICE_INTENT_LOADED, answers.get(0).getAction());
        assertTrue(cache.isDownloaded("two"));

        // A name with no file answers ERROR instead of LOADED.
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing"));
        host.await("the error", () -> answers.size() == 2);
        assertEquals(AUDIO_CACHE_SERVICE_INTENT_ERROR, answers.get(1).getAction());
    }

    @Test
    public void switchingSavesTheCurrentCacheAndLoadsTheOther() throws Exception {
        switchTo("cache_a");
        cache.setItemFlag("a", true);
        cacheFile(host.app, "cache_b", "b");
        List<Intent> saved = host.listen(AUDIO_CACHE_SERVICE_INTENT_SAVED);
        // The save of the old cache is awaited on its own, since switchTo waits only for the load.
        switchTo("cache_b");
        host.await("the save", () -> saved.size() == 1);
        assertEquals("cache_a", saved.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(AudioCacheLoader.read(host.app.getFileStreamPath("cache_a")).isDownloaded("a"));
        assertTrue(cache.isDownloaded("b"));
        // The current map now holds only cache_b's contents.
        assertFalse(cache.isDownloaded("a"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        switchTo("cache_a");
        cache.setItemFlag("a", true);
        cacheFile(host.app, "cache_m", "m");
        List<Intent> loaded = host.listen(AUDIO_CACHE_SERVICE_INTENT_LOADED);
        // Both keys must end up in the current cache and the merged file must be gone. The test
        // also expects a notfound_ preference for its name.
        cache.mergeAndDeleteCache("cache_m");
        host.await("the merge", () -> loaded.size() == 1 && !host.app.getFileStreamPath("cache_m").exists());
        assertTrue(cache.isDownloaded("a") && cache.isDownloaded("m"));
        assertTrue(host.app.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFS_NAME, 0).getBoolean("notfound_cache_m", false));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsCacheFile() throws Exception {
        switchTo("cache_a");
        String slow = FIRST + "?slow";
        List<Intent> events = host.listen(AUDIO_CACHE_SERVICE_INTENT_DOWNLOADING, AUDIO_CACHE_SERVICE_INTENT_DOWNLOADED);
        assertTrue(cache.download(slow));
        host.await("the download to start", () -> events.size() == 1);
        // Switching while the slow download runs. Its end must still be recorded in cache_a's
        // file, through the AudioCacheUpdater service the app started, and not in cache_b.
        switchTo("cache_b");
        host.await("the download to end", () -> events.size() == 2);
        assertEquals(slow, events.get(1).getStringExtra(X + "FROM_URI"));
        assertTrue(host.services.containsKey(AudioCacheUpdater.class.getName()));
        AudioCacheMap recorded = AudioCacheLoader.read(host.app.getFileStreamPath("cache_a"));
        assertTrue(recorded.isDownloaded(slow));
        assertTrue(new File(recorded.getFilePath(slow)).exists());
        assertFalse(cache.isDownloaded(slow));
    }

    @Test
    public void itemStateThroughTheBinderIsBroadcast() throws Exception {
        // Goes through the binder as a bound client would, getting the service as an
        // AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) cache.onBind(null)).getService();
        List<Intent> changes = host.listen(AUDIO_CACHE_SERVICE_INTENT_STATUS_CHANGE);
        api.setItemFlag("key", true);
        api.setItemState("key", CacheItem.CacheItemState.QUEUED);
        api.setItemProgress("key", 40);
        api.setItemProgressState("key", 50, CacheItem.CacheItemState.DOWNLOADING);
        // Each of the four setters broadcasts one STATUS_CHANGE carrying the key and the state's
        // name. setItemProgressState sets progress and state together.
        host.await("the broadcasts", () -> changes.size() == 4);
        assertEquals("key", changes.get(3).getStringExtra(EXTRA_FILE));
        assertEquals("DOWNLOADING", changes.get(3).getStringExtra(X + "STATUS"));
        assertEquals("QUEUED", changes.get(1).getStringExtra(X + "STATUS"));
        CacheItem item = api.getItem("key");
        // A set flag is enough for isDownloaded and hasFile even though no path was ever set, so
        // getFilePath gives the empty string.
        assertTrue(item.downloaded && api.isDownloaded("key") && api.hasFile("key"));
        assertEquals(50, item.progress);
        assertEquals("", api.getFilePath("key"));
        assertFalse(api.isDownloaded("other"));
        assertTrue(api.getTempPath(FIRST).startsWith(api.getCacheDirectory()));
    }

    @Test
    public void aMapPastItsCapacityDropsItsOldestItemsAndTheirFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records the key and the success of each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".wav");
            map.setFilePath("key" + i, files[i].getPath());
        }
        // Adding key2 pushes out key0, the oldest. Its listener call reports success, its file is
        // deleted and its path reads as empty.
        assertEquals("[key0 true]", deleted.toString());
        assertFalse(files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());
        assertEquals("", map.getFilePath("key0"));
        assertEquals(files[2].getPath(), map.getFilePath("key2"));
    }

    @Test
    public void mergingKeepsDownloadedItemsOfBothMaps() {
        AudioCacheMap target = new AudioCacheMap(10, null);
        AudioCacheMap source = new AudioCacheMap(10, null);
        target.setFlag("both", true);
        target.setFilePath("both", "target");
        source.setFlag("both", true);
        source.setFilePath("both", "source");
        source.setFlag("new", true);
        // pending exists in target only as QUEUED, not downloaded, while source has it flagged.
        target.setState("pending", CacheItem.CacheItemState.QUEUED);
        source.setFlag("pending", true);
        target.mergeFrom(source);
        // For a key downloaded in both maps, the target's path wins. Keys downloaded only in the
        // source, or not yet downloaded in the target, become downloaded.
        assertEquals("target", target.getFilePath("both"));
        assertTrue(target.isDownloaded("new") && target.isDownloaded("pending"));
    }

    @Test
    public void aBrokenCacheFileIsALoadError() throws Exception {
        File file = host.app.getFileStreamPath("cache_a");
        // Text that is not a cache file must end in ERROR rather than loading.
        Files.write(file.toPath(), "not a cache\n".getBytes());
        List<Intent> errors = host.listen(AUDIO_CACHE_SERVICE_INTENT_ERROR);
        host.app.startService(command(AUDIO_CACHE_SERVICE_ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "cache_a"));
        host.await("the error", () -> errors.size() == 1);
    }
}
