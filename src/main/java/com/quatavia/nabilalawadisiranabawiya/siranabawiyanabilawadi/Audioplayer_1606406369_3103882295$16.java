package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

final class Audioplayer_1606406369_3103882295$16 implements TrackLoader.Listener {
    final Audioplayer_1606406369_3103882295 activity;
    final AudioItem item;

    Audioplayer_1606406369_3103882295$16(Audioplayer_1606406369_3103882295 activity, AudioItem audioItem) {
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
