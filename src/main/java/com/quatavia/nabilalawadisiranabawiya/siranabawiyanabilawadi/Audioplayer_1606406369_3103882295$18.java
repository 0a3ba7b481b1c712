package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

final class Audioplayer_1606406369_3103882295$18 implements Runnable {
    final Audioplayer_1606406369_3103882295 activity;
    final AudioItem item;

    Audioplayer_1606406369_3103882295$18(Audioplayer_1606406369_3103882295 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1606406369_3103882295.clearInfoReader(this.activity);
        Audioplayer_1606406369_3103882295.removeInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1606406369_3103882295.makeInfoText(this.activity);
        this.activity.infoDialogVisible = true;
        this.activity.showDialog(2);
    }
}
