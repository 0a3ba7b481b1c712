/*
 * Checks that the autoplay setting controls whether a track starts playing once its download
 * finishes. The test opens a player screen, reaches SettingsActivity through the screen's menu,
 * and switches the first preference row off and then back on. After each switch it taps a track
 * and waits: with autoplay off the download must complete with no audio service running, and with
 * it on the cached file must play. The steps must run in this order because the preference starts
 * out checked.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @Test
    public void theAutoplaySettingDecidesWhetherADownloadedTrackPlays() throws Exception {
        Host host = new Host();
        Audioplayer_1606406369_3103882295 screen = PlayerScreenTest.open(host, Audioplayer_1606406369_3103882295.class);
        // Clicks the menu item whose id is 1; Robolectric only records the started intent, so the
        // activity is built from that intent below.
        assertTrue(shadowOf(screen).clickMenuItem(1));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        host.await("the settings laid out", () -> true);
        RecyclerView list = ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        CheckBox checkbox = list.getChildAt(0).findViewById(android.R.id.checkbox);
        assertEquals(settings.getString(R.string.autoplay_title), title.getText().toString());
        // More than one line means the long title wraps rather than being cut off.
        assertTrue(title.getLineCount() > 1);
        assertTrue(checkbox.isChecked());

        list.getChildAt(0).performClick();
        // The checkbox is looked up again from the row after the click, and the test waits until
        // it shows as unchecked.
        host.await("the row", () -> !((CheckBox) list.getChildAt(0).findViewById(android.R.id.checkbox)).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(SettingsActivity.KEY_AUTOPLAY, true));
        AudioItem first = screen.tracks.get(0);
        screen.trackList.getChildAt(0).performClick();
        host.await("the download", () -> screen.cache.isDownloaded(first.path));
        // Sleeping 100 ms and then passing an await lets any playback the download might trigger
        // have its chance, so a null audio service really means nothing was started.
        Thread.sleep(100);
        host.await("anything it starts", () -> true);
        assertEquals(null, host.audioService());

        list.getChildAt(0).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(SettingsActivity.KEY_AUTOPLAY, false));
        AudioItem second = screen.tracks.get(1);
        screen.trackList.getChildAt(1).performClick();
        // The second track must play from its cached file path, which shows that autoplay is
        // active again.
        host.await("the play", () -> PlayerScreenTest.playing(host, screen.cache.getFilePath(second.path)));
    }
}
