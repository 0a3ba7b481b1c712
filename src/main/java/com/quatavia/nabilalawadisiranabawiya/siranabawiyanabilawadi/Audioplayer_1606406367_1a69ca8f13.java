/*
 * Reuses the whole player screen and swaps in only its own id, resource arrays and
 * PlaylistManager. The id gives it the files playlist_1606406367 and cache_1606406367. Each
 * override routes the base screen's load, action prefix and current-playlist calls to this
 * screen's own manager.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.content.Intent;

/**
 * The player screen of its own playlist, run by Audioplayer_1606406367_1a69ca8f13_PlaylistManager.
 */
public class Audioplayer_1606406367_1a69ca8f13 extends Audioplayer_1606406369_3103882295 {
    @Override
    protected String playlistId() {
        return "1606406367";
    }

    @Override
    protected int[] playlistArrays() {
        // The order must match the base class: files, titles, descriptions, track types.
        return new int[] {R.array.files_1606406367, R.array.titles_1606406367, R.array.descriptions_1606406367, R.array.track_types_1606406367};
    }

    @Override
    protected Intent loadIntent(String filename) {
        return Audioplayer_1606406367_1a69ca8f13_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1606406367_1a69ca8f13_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audioplayer_1606406367_1a69ca8f13_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1606406367_1a69ca8f13_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
