/*
 * Drives the player screens through Host: launching them, clicking and long-clicking list rows,
 * and watching AudioService's player, toasts and dialogs. open waits until the screen holds the
 * bound cache, and playing tells whether AudioService's player is playing a given file. The tests
 * that touch downloads build a new Host for each screen class, so each starts from an empty cache.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void eachScreenBuildsItsPlaylistOnceAndListsIt() throws Exception {
        Host host = new Host();
        // One Host serves all three screens, in the order of Host.SCREENS.
        for (Class<? extends Audioplayer_1606406369_3103882295> screenClass : Host.SCREENS) {
            Audioplayer_1606406369_3103882295 screen = host.launch(screenClass);
            // Each playlist is expected to list two tracks in a column grid.
            assertEquals(2, screen.trackList.getAdapter().getItemCount());
            assertTrue(screen.trackList.getLayoutManager() instanceof ColumnGridLayoutManager);
            TextView firstTitle = screen.trackList.getChildAt(0).findViewById(android.R.id.text1);
            // The first row's title must be the first entry of the second array that
            // playlistArrays names.
            assertEquals(screen.getResources().getStringArray(screen.playlistArrays()[1])[0], firstTitle.getText().toString());
            // The playlist must also be written to its file before the relaunch.
            host.await("the playlist file", () -> host.app.getFileStreamPath(screen.playlistFile()).exists());

            List<Intent> loaded = host.listen(screen.managerPrefix() + "broadcast.PLAYLIST_LOADED");
            Audioplayer_1606406369_3103882295 again = host.launch(screenClass);
            // Exactly one PLAYLIST_LOADED on relaunch, and the same paths, so the playlist is
            // reused rather than built again.
            assertEquals(1, loaded.size());
            assertEquals(screen.tracks.get(1).path, again.tracks.get(1).path);
        }
    }

    /**
     * Opens the screen and waits until it has bound the audio cache.
     */
    static <T extends Audioplayer_1606406369_3103882295> T open(Host host, Class<T> screenClass) throws InterruptedException {
        T screen = host.launch(screenClass);
        // Binding goes through the binder that Host registered for AudioCacheService.
        host.await("the audio cache", () -> screen.cache != null);
        return screen;
    }

    static boolean playing(Host host, String path) {
        AudioService audio = host.audioService();
        // False while AudioService has not been started or has no player. Otherwise it compares
        // the shadow player's data source with the path.
        return audio != null && audio.player != null && audio.player.isPlaying()
                && shadowOf(audio.player).getDataSource().equals(DataSource.toDataSource(path));
    }

    @Test
    public void aTrackIsDownloadedThenPlayedThenPlayedFromTheCache() throws Exception {
        for (Class<? extends Audioplayer_1606406369_3103882295> screenClass : Arrays.asList(Audioplayer_1606406369_3103882295.class, Audioplayer_1606406372_c29477aed2.class)) {
            Host host = new Host();
            Audioplayer_1606406369_3103882295 screen = open(host, screenClass);
            AudioItem first = screen.tracks.get(0);
            // A click on an uncached track must download it and then play the cached file.
            screen.trackList.getChildAt(0).performClick();
            host.await("the download and the play", () -> playing(host, screen.cache.getFilePath(first.path)));
            assertTrue(screen.cache.isDownloaded(first.path));

            screen.trackList.getChildAt(0).performClick();
            // The second click goes straight to an ACTION_PLAY start of AudioService with the
            // cached path and the title. It is read before any await, which would otherwise hand
            // it to runServices.
            Intent next = shadowOf(host.app).getNextStartedService();
            assertEquals(AudioService.ACTION_PLAY, next.getAction());
            assertEquals(screen.cache.getFilePath(first.path), next.getData().getPath());
            assertEquals(first.title, next.getStringExtra(AudioService.EXTRA_TITLE));

            // With no cache, the click must fail at once with the load-error toast naming the
            // path.
            screen.cache = null; // the audio cache service went away
            screen.trackList.getChildAt(0).performClick();
            assertEquals(screen.getString(R.string.unable_to_load_track, first.path), ShadowToast.getTextOfLatestToast());
            screen.cache = host.cacheService;

            AudioItem second = screen.tracks.get(1);
            // LectureServer matches request paths, so the URL prefix is cut off. The failed
            // download must end in the same toast and leave the track not downloaded.
            LectureServer.missing.add(second.path.substring(LectureServer.URL.length()));
            screen.trackList.getChildAt(1).performClick();
            String error = screen.getString(R.string.unable_to_load_track, second.path);
            host.await("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screen.cache.isDownloaded(second.path));
        }
    }

    @Test
    public void trackInfoShowsTheFilesTagsOrOnlyTheTitle() throws Exception {
        for (Class<? extends Audioplayer_1606406369_3103882295> screenClass : Arrays.asList(Audioplayer_1606406369_3103882295.class, Audioplayer_1606406372_c29477aed2.class)) {
            Host host = new Host();
            Audioplayer_1606406369_3103882295 screen = open(host, screenClass);
            AudioItem first = screen.tracks.get(0);
            screen.cache.download(first.path);
            host.await("the download", () -> screen.cache.isDownloaded(first.path));
            DataSource file = DataSource.toDataSource(screen.cache.getFilePath(first.path));
            // Tags for the cached file, which the shadow retriever returns for that path.
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lecturer");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lectures");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");

            screen.trackList.getChildAt(0).performLongClick();
            // A long click first shows a progress dialog, looked up by its dialog id, while the
            // tags are read.
            assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
            assertTrue(shadowOf(screen).getDialogById(3).isShowing());
            host.await("the info", () -> screen.isInfoShown());
            // The message is filled from the title and the three tags. Its last argument is the
            // item's path on Audioplayer_1606406372_c29477aed2 and its description on the other
            // screen.
            assertEquals(screen.getString(R.string.track_info_text, first.title, "Lecturer", "Lectures", "Speech", "", screenClass == Audioplayer_1606406372_c29477aed2.class ? first.path : first.description),
                    infoText());
            ShadowDialog.getLatestDialog().dismiss();
            host.await("the dismiss", () -> !screen.isInfoShown());

            AudioItem second = screen.tracks.get(1);
            screen.trackList.getChildAt(1).performLongClick();
            host.await("the info", () -> screen.isInfoShown());
            // A track not yet downloaded still gets the dialog, with the title and empty tag
            // lines.
            assertTrue(infoText().startsWith(second.title + "\n\nArtist: \nAlbum: \nGenre: \n"));
            ShadowDialog.getLatestDialog().dismiss();
            host.await("the dismiss", () -> !screen.isInfoShown());

            screen.cache.download(second.path);
            host.await("the download", () -> screen.cache.isDownloaded(second.path));
            // Makes reading this file throw, so the screen must show the failure toast and no
            // dialog, not even the progress one.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen.cache.getFilePath(second.path)), new IllegalArgumentException("not audio"));
            screen.trackList.getChildAt(1).performLongClick();
            String failed = screen.getString(R.string.unable_to_get_track_info);
            host.await("the toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(null, shadowOf(screen).getDialogById(3));
            assertFalse(screen.isInfoShown());
        }
    }

    private static String infoText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land-xhdpi")
    public void onALargeScreenTheGridTakesTheColumnsClosestToTheScreensColumnWidth() throws Exception {
        Audioplayer_1606406369_3103882295 screen = new Host().launch(Audioplayer_1606406369_3103882295.class);
        // columns wanted: 800 / 1 = 800 px; the 2560 px wide list gives 2560, 1280, 853, 640: 853 is closest
        assertEquals(2560, screen.trackList.getWidth());
        assertEquals(3, ((ColumnGridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
        // a reattached list starts again from the screen's one column, not from the 3 it chose
        ViewGroup parent = (ViewGroup) screen.trackList.getParent();
        parent.removeView(screen.trackList);
        parent.addView(screen.trackList);
        // Idling lets the reattached list lay out again before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
    }

    @Test
    public void onAPhoneTheGridKeepsOneColumn() throws Exception {
        Audioplayer_1606406369_3103882295 screen = new Host().launch(Audioplayer_1606406369_3103882295.class);
        // A positive width shows the list has been laid out before the single column is checked.
        assertTrue(screen.trackList.getWidth() > 0);
        assertEquals(1, ((ColumnGridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
    }
}
