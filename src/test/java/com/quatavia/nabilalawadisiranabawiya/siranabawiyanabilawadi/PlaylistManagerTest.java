/*
 * Runs every playlist test once per manager service, so a single test body checks how each service
 * saves, loads, expands, cancels and reports status. Each Manager row stores one service's class
 * and static entry points, since the three services use different method names for the same steps.
 * A test sets or clears the service's current playlist through its setter, sends intents with
 * startService, and collects the broadcasts it answers with. Those answers are then turned into
 * short "ACTION STATUS" strings for comparison. The Host is recreated before each test, and all
 * the services write their files and preferences into that host's app context.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The three playlist managers take one path under other names: each test runs against all three.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, shared by all three managers, unlike the action and broadcast
     * prefixes, which come from each manager.
     */
    private static final String X = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.";

    /**
     * Adapts one manager's static methods to a common shape so each test can loop over MANAGERS;
     * the status readers and predicates take the app context as a ContextWrapper.
     */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> playlist;
        final Consumer<Playlist> setPlaylist;
        final Function<ContextWrapper, LoadStatus> status;
        /**
         * For the third manager, isLoading and isSaving fill the two combined slots, and
         * statusQueriesFollowThePersistedStatus holds them to the same loading-or-expanding and
         * saving-or-expanding rules.
         */
        final Predicate<ContextWrapper> loadingOrExpanding;
        final Predicate<ContextWrapper> savingOrExpanding;
        final Predicate<ContextWrapper> expanding;

        Manager(Class<? extends Service> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist, Function<ContextWrapper, LoadStatus> status,
                Predicate<ContextWrapper> loadingOrExpanding, Predicate<ContextWrapper> savingOrExpanding, Predicate<ContextWrapper> expanding) {
            this.type = type;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.playlist = playlist;
            this.setPlaylist = setPlaylist;
            this.status = status;
            this.loadingOrExpanding = loadingOrExpanding;
            this.savingOrExpanding = savingOrExpanding;
            this.expanding = expanding;
        }
    }

    /**
     * The prefix is used for action names, for broadcast names and, with its last character cut
     * off, as the preferences file name read in statusQueriesFollowThePersistedStatus.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audioplayer_1606406367_1a69ca8f13_PlaylistManager.class, Audioplayer_1606406367_1a69ca8f13_PlaylistManager.getActionPrefix(),
                    Audioplayer_1606406367_1a69ca8f13_PlaylistManager::newLoadIntent,
                    Audioplayer_1606406367_1a69ca8f13_PlaylistManager::getCurrentPlaylist, Audioplayer_1606406367_1a69ca8f13_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1606406367_1a69ca8f13_PlaylistManager::readStatus, Audioplayer_1606406367_1a69ca8f13_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1606406367_1a69ca8f13_PlaylistManager::isSavingOrExpanding, Audioplayer_1606406367_1a69ca8f13_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1606406369_3103882295_PlaylistManager.class, Audioplayer_1606406369_3103882295_PlaylistManager.getActionPrefix(),
                    Audioplayer_1606406369_3103882295_PlaylistManager::createLoadIntent,
                    Audioplayer_1606406369_3103882295_PlaylistManager::getLoadedPlaylist, Audioplayer_1606406369_3103882295_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1606406369_3103882295_PlaylistManager::getStatus, Audioplayer_1606406369_3103882295_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1606406369_3103882295_PlaylistManager::isSavingOrExpanding, Audioplayer_1606406369_3103882295_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1606406372_c29477aed2_PlaylistManager.class, Audioplayer_1606406372_c29477aed2_PlaylistManager.getPrefix(),
                    Audioplayer_1606406372_c29477aed2_PlaylistManager::createLoadIntent,
                    Audioplayer_1606406372_c29477aed2_PlaylistManager::getLoadedPlaylist, Audioplayer_1606406372_c29477aed2_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1606406372_c29477aed2_PlaylistManager::readStatus, Audioplayer_1606406372_c29477aed2_PlaylistManager::isLoading,
                    Audioplayer_1606406372_c29477aed2_PlaylistManager::isSaving, Audioplayer_1606406372_c29477aed2_PlaylistManager::isExpanding),
    };

    private Host host;

    /**
     * A fresh Host per test supplies the app context, the running services, the last start id and
     * the await loop.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * Builds an explicit intent for the manager's service, for example SAVE becomes prefix +
     * "action.SAVE"; the filename extra is put even when it is null, as it is for CANCEL.
     */
    private Intent intent(Manager manager, String action, String filename) {
        return new Intent(manager.prefix + "action." + action, null, host.app, manager.type).putExtra(X + "FILENAME", filename);
    }

    /**
     * Sends the intents to the manager and waits for its answers, as "BROADCAST STATUS" strings.
     */
    private List<Intent> send(Manager manager, int answers, Intent... intents) throws InterruptedException {
        // The listener is registered before any service is started, so an answer sent quickly
        // cannot be missed; answers from all five broadcasts count toward the total.
        String broadcast = manager.prefix + "broadcast.";
        List<Intent> received = host.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        for (Intent intent : intents)
            host.app.startService(intent);
        // The returned list can keep growing after this returns, which
        // aCancelEndsLoadingAndExpanding relies on to check that no third answer arrives.
        host.await("the manager's answers", () -> received.size() >= answers);
        return received;
    }

    /**
     * Keeps the text after the action's last dot and appends the STATUS extra if one is present;
     * for example, prefix + "broadcast.ERROR" with STATUS ERROR_SAVING gives "ERROR ERROR_SAVING",
     * and PLAYLIST_SAVED without a status gives just "PLAYLIST_SAVED".
     */
    private static String answer(Intent intent) {
        String action = intent.getAction();
        String status = intent.getStringExtra(X + "STATUS");
        return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    /**
     * Two tracks on the lecture server, the second without a description and neither playlist nor
     * tracks given a baseUrl, so the round-trip test can check that nulls survive saving.
     */
    private static Playlist lectures() {
        Playlist playlist = new Playlist("lectures", "Lectures");
        playlist.author = "Lecturer";
        playlist.genre = "Speech";
        playlist.tracks.add(new AudioItem("One", "First", LectureServer.URL + "/audio/part1-lecture1.wav", "audio/wav"));
        playlist.tracks.add(new AudioItem("Two", null, LectureServer.URL + "/audio/part1-lecture2.wav", "audio/wav"));
        return playlist;
    }

    @Test
    public void savesThePlaylistAndLoadsItBack() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(lectures());
            List<Intent> answers = send(manager, 1, intent(manager, "SAVE", "saved"));
            assertEquals("PLAYLIST_SAVED", answer(answers.get(0)));
            // Clearing the current playlist forces the values checked below to come from the saved
            // file rather than from memory.
            manager.setPlaylist.accept(null);

            // The load uses the manager's own intent factory rather than intent(), so each
            // service's builder is covered.
            answers = send(manager, 1, manager.loadIntent.apply(host.app, "saved"));
            assertEquals("PLAYLIST_LOADED", answer(answers.get(0)));
            assertEquals("lectures", answers.get(0).getStringExtra(X + "PLAYLIST_ID"));
            Playlist loaded = manager.playlist.get();
            assertEquals("Lectures", loaded.title);
            assertEquals("Lecturer", loaded.author);
            assertEquals("Speech", loaded.genre);
            assertEquals(null, loaded.baseUrl);
            assertEquals(2, loaded.tracks.size());
            assertEquals("First", loaded.tracks.get(0).description);
            assertEquals(null, loaded.tracks.get(1).description);
            assertEquals(LectureServer.URL + "/audio/part1-lecture2.wav", loaded.tracks.get(1).path);
            assertEquals(LoadStatus.FRESH, manager.status.apply(host.app));
        }
    }

    @Test
    public void savingWithoutAPlaylistOrANameFails() throws Exception {
        for (Manager manager : MANAGERS) {
            // No current playlist has been set here, and the second SAVE has a playlist but an
            // empty filename; both must fail without leaving a file.
            List<Intent> answers = send(manager, 1, intent(manager, "SAVE", "saved"));
            assertEquals("ERROR ERROR_SAVING", answer(answers.get(0)));
            manager.setPlaylist.accept(lectures());
            answers = send(manager, 1, intent(manager, "SAVE", ""));
            assertEquals("ERROR ERROR_SAVING", answer(answers.get(0)));
            assertFalse(host.app.getFileStreamPath("saved").exists());
        }
    }

    @Test
    public void aPlaylistMissingStaleOrUnnamedIsNotLoaded() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(lectures());
            send(manager, 1, intent(manager, "SAVE", "saved"));
            // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given below, so
            // the second load must report STALE.
            Thread.sleep(5);
            // All three loads go out in one send, and the assertions expect their answers in the
            // order the intents were sent.
            List<Intent> answers = send(manager, 3, manager.loadIntent.apply(host.app, "missing"),
                    intent(manager, "LOAD", "saved").putExtra(X + "MAX_AGE_MILLISECS", 1L),
                    manager.loadIntent.apply(host.app, ""));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answer(answers.get(0)));
            assertEquals("PLAYLIST_NOT_LOADED STALE", answer(answers.get(1)));
            assertEquals("ERROR ERROR_LOADING", answer(answers.get(2)));
        }
    }

    @Test
    public void expandsThePlaylistWithTheScreensArraysAndSavesIt() throws Exception {
        for (Manager manager : MANAGERS) {
            // EXPAND with no current playlist fails before any resource arrays are read.
            List<Intent> answers = send(manager, 1, intent(manager, "EXPAND", "expanded"));
            assertEquals("ERROR ERROR_EXPANDING", answer(answers.get(0)));

            manager.setPlaylist.accept(lectures());
            // With SAVE_AFTER_EXPANDING, two answers are expected: PLAYLIST_EXPANDED first, then
            // PLAYLIST_SAVED.
            answers = send(manager, 2, intent(manager, "EXPAND", "expanded")
                    .putExtra(X + "FILES_RES_ID", R.array.files_1606406372)
                    .putExtra(X + "TITLES_RES_ID", R.array.titles_1606406372)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.descriptions_1606406372)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types_1606406372)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true));
            assertEquals("PLAYLIST_EXPANDED", answer(answers.get(0)));
            assertEquals("lectures", answers.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals("PLAYLIST_SAVED", answer(answers.get(1)));
            Playlist expanded = manager.playlist.get();
            assertEquals("Lectures", expanded.title);
            String[] files = host.app.getResources().getStringArray(R.array.files_1606406372);
            // The expanded playlist has exactly one track per entry in the files array, so the two
            // lecture tracks are not kept, while the title survives.
            assertEquals(files.length, expanded.tracks.size());
            assertEquals(files[1], expanded.tracks.get(1).path);
            assertEquals("Lecture 2 of part 3", expanded.tracks.get(1).description);
            assertTrue(host.app.getFileStreamPath("expanded").exists());
            assertEquals(LoadStatus.SAVED, manager.status.apply(host.app));
        }
    }

    @Test
    public void aCancelEndsLoadingAndExpanding() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(lectures());
            // A CANCEL sent ahead of the LOAD and the EXPAND makes each of them answer with its
            // own cancellation error.
            List<Intent> answers = send(manager, 2, intent(manager, "CANCEL", null),
                    manager.loadIntent.apply(host.app, "saved"), intent(manager, "EXPAND", "saved"));
            assertEquals("ERROR CANCELLED_LOADING", answer(answers.get(0)));
            assertEquals("ERROR CANCELLED_EXPANDING", answer(answers.get(1)));
            // the worker stops itself once the EXPAND is handled: whatever it answered is sent by then
            Service service = host.services.get(manager.type.getName());
            host.await("the end of the expand", () -> shadowOf(service).getStopSelfId() == host.startId);
            // Running the main looper delivers any broadcast still queued, so the size check below
            // proves that no answer came after the two expected ones.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, answers.size());
            // The persisted status is the last one written, so the expand's cancellation replaces
            // the load's.
            assertEquals(LoadStatus.CANCELLED_EXPANDING, manager.status.apply(host.app));
        }
    }

    @Test
    public void statusQueriesFollowThePersistedStatus() throws Exception {
        for (Manager manager : MANAGERS) {
            // With nothing stored yet, the status reads as UNKNOWN.
            assertEquals(LoadStatus.UNKNOWN, manager.status.apply(host.app));
            String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
            for (LoadStatus status : new LoadStatus[] {LoadStatus.LOADING, LoadStatus.EXPANDING, LoadStatus.SAVING, LoadStatus.SAVED}) {
                // commit writes synchronously, so the read that follows sees the new value; for
                // example, SAVING must give false, true and false from the three predicates, and
                // EXPANDING must give true from all three.
                host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
                assertEquals(status, manager.status.apply(host.app));
                assertEquals(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING, manager.loadingOrExpanding.test(host.app));
                assertEquals(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING, manager.savingOrExpanding.test(host.app));
                assertEquals(status == LoadStatus.EXPANDING, manager.expanding.test(host.app));
            }
        }
    }
}
