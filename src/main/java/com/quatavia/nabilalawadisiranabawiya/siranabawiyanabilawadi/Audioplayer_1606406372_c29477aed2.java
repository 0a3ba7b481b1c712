/*
 * Fills in the hooks of Audioplayer_1606406369_3103882295 for the playlist with id "1606406372",
 * passing its playlist state and load intents to the static
 * Audioplayer_1606406372_c29477aed2_PlaylistManager. Track loading reports back through
 * TrackListener, which plays a loaded track or records a failure that takeLoadError later hands
 * back once. Track info arrives through ShowTrackInfo, ShowNoTrackInfo or ShowTrackInfoFailed. The
 * first two fill the info fields, build infoText with makeInfoText, set showInfo and show dialog
 * 2, and onInfoDismissed clears showInfo again.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of its own playlist, run by Audioplayer_1606406372_c29477aed2_PlaylistManager,
 * with its own listeners and info fields.
 */
public class Audioplayer_1606406372_c29477aed2 extends Audioplayer_1606406369_3103882295 {
    /**
     * Set by TrackListener.onStatus from the status message and cleared by takeLoadError; null
     * means no failure is waiting to be reported.
     */
    String failedFileName;
    /**
     * These six fields are makeInfoText's arguments, in its order; ShowTrackInfo and
     * ShowNoTrackInfo each overwrite all six before building the text.
     */
    String trackTitle;
    String artistName;
    String albumName;
    String genreName;
    String lyricsUrl;
    String trackPath;
    /**
     * True from just before dialog 2 is shown until onInfoDismissed; the base class reads it
     * through isInfoShown.
     */
    boolean showInfo;

    @Override
    protected String playlistId() {
        return "1606406372";
    }

    @Override
    protected int[] playlistArrays() {
        // The four resource arrays come in the order files, titles, descriptions, track types,
        // which is also the parameter order of Playlist.PlaylistExpander.addTracks.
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
        // The loaded playlist is kept by the manager class rather than by this instance, so it is
        // read and replaced only through this method and setManagerPlaylist.
        return Audioplayer_1606406372_c29477aed2_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1606406372_c29477aed2_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected TrackLoader.Listener trackListener(AudioItem item) {
        return new TrackListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ShowTrackInfo(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new ShowNoTrackInfo(this, item);
    }

    @Override
    protected Runnable trackInfoFailed() {
        return new ShowTrackInfoFailed(this);
    }

    @Override
    protected String takeLoadError() {
        // Read-and-clear: each recorded failure is returned once, and a second call with no new
        // failure returns null.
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
        // The argument order must match the placeholders of R.string.track_info_text; the result
        // goes to the inherited infoText field.
        activity.infoText = activity.getString(R.string.track_info_text, activity.trackTitle, activity.artistName,
                activity.albumName, activity.genreName, activity.lyricsUrl, activity.trackPath);
    }

    static final class TrackListener
        implements TrackLoader.Listener
    {
        final Audioplayer_1606406372_c29477aed2 outer;
        final AudioItem item;

        TrackListener(Audioplayer_1606406372_c29477aed2 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackData trackData)
        {
            Audioplayer_1606406372_c29477aed2.playTrack(this.outer, this.item, trackData);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only ERROR_FAILED and ERROR_NOT_STARTED record the file name as failed. Other codes are
            // ignored.
            if ((code == TrackLoader.ERROR_FAILED) || (code == TrackLoader.ERROR_NOT_STARTED)) {
                this.outer.failedFileName = message;
            }
        }
    }

    static final class ShowTrackInfo
        implements TrackInfoCallback
    {
        final Audioplayer_1606406372_c29477aed2 outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1606406372_c29477aed2 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is closed and the info reader cleared before the fields change, whether or
            // not trackInfo is null.
            this.outer.removeDialog(3);
            Audioplayer_1606406372_c29477aed2.clearInfoReader(this.outer);
            this.outer.trackTitle = this.item.title;
            // Example: with trackInfo null, the text gets the item's title and path and empty
            // strings for artist, album, genre and lyrics URL.
            if (trackInfo != null)
            {
                this.outer.artistName = trackInfo.artist;
                this.outer.albumName = trackInfo.album;
                this.outer.genreName = trackInfo.genre;
            }
            else
            {
                this.outer.artistName = "";
                this.outer.albumName = "";
                this.outer.genreName = "";
            }
            // No code in this class sets lyricsUrl to anything but an empty string.
            this.outer.lyricsUrl = "";
            this.outer.trackPath = this.item.path;
            Audioplayer_1606406372_c29477aed2.makeInfoText(this.outer);
            // Set before showDialog(2), so isInfoShown is already true when that call runs.
            this.outer.showInfo = true;
            Audioplayer_1606406372_c29477aed2.removeInfoDialog(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only title and path, as ShowTrackInfo does for null info.
     */
    static final class ShowNoTrackInfo
        implements Runnable
    {
        final Audioplayer_1606406372_c29477aed2 outer;
        final AudioItem item;

        ShowNoTrackInfo(Audioplayer_1606406372_c29477aed2 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.outer.removeDialog(3);
            Audioplayer_1606406372_c29477aed2.clearInfoReader(this.outer);
            // Unlike ShowTrackInfo, this runs before the fields are filled and before showInfo is set.
            Audioplayer_1606406372_c29477aed2.removeInfoDialog(this.outer);
            this.outer.trackTitle = this.item.title;
            this.outer.artistName = "";
            this.outer.albumName = "";
            this.outer.genreName = "";
            this.outer.lyricsUrl = "";
            this.outer.trackPath = this.item.path;
            Audioplayer_1606406372_c29477aed2.makeInfoText(this.outer);
            this.outer.showInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports failure in a long toast. The track fields stay as they were.
     */
    static final class ShowTrackInfoFailed
        implements Runnable
    {
        final Audioplayer_1606406372_c29477aed2 outer;

        ShowTrackInfoFailed(Audioplayer_1606406372_c29477aed2 outer) {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // showInfo and the info fields are left untouched here, so isInfoShown keeps whatever
            // value it had before the failure.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
