package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.content.Intent;

/**
 * The player screen of its own playlist, run by Audioplayer_1606406372_c29477aed2_PlaylistManager,
 * with its own listeners and info fields.
 */
public class Audioplayer_1606406372_c29477aed2 extends Audioplayer_1606406369_3103882295 {
    String failedFileName;
    String trackTitle;
    String artistName;
    String albumName;
    String genreName;
    String lyricsUrl;
    String trackPath;
    boolean showInfo;

    @Override
    protected String playlistId() {
        return "1606406372";
    }

    @Override
    protected int[] playlistArrays() {
        return new int[] {R.array.files_1606406372, R.array.titles_1606406372, R.array.descriptions_1606406372, R.array.track_types_1606406372};
    }

    @Override
    protected Intent loadIntent(String filename) {
        return Audioplayer_1606406372_c29477aed2_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1606406372_c29477aed2_PlaylistManager.getPrefix();
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audioplayer_1606406372_c29477aed2_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1606406372_c29477aed2_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected TrackLoader.Listener trackListener(AudioItem item) {
        return new Audioplayer_1606406372_c29477aed2$16(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1606406372_c29477aed2$17(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1606406372_c29477aed2$18(this, item);
    }

    @Override
    protected Runnable trackInfoFailed() {
        return new Audioplayer_1606406372_c29477aed2$19(this);
    }

    @Override
    protected String takeLoadError() {
        String error = failedFileName;
        failedFileName = null;
        return error;
    }

    @Override
    protected boolean isInfoShown() {
        return showInfo;
    }

    @Override
    protected void onInfoDismissed() {
        showInfo = false;
    }

    /**
     * Makes dialog 2's text from this screen's info fields.
     */
    static void makeInfoText(Audioplayer_1606406372_c29477aed2 activity) {
        activity.infoText = activity.getString(R.string.track_info_text, activity.trackTitle, activity.artistName,
                activity.albumName, activity.genreName, activity.lyricsUrl, activity.trackPath);
    }
}
