package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

final class Audioplayer_1606406369_3103882295$17 implements TrackInfoCallback {
    final Audioplayer_1606406369_3103882295 activity;
    final AudioItem item;

    Audioplayer_1606406369_3103882295$17(Audioplayer_1606406369_3103882295 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1606406369_3103882295.clearInfoReader(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1606406369_3103882295.makeInfoText(this.activity);
        this.activity.infoDialogVisible = true;
        Audioplayer_1606406369_3103882295.removeInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
