package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.widget.Toast;

final class Audioplayer_1606406369_3103882295$19 implements Runnable {
    final Audioplayer_1606406369_3103882295 activity;

    Audioplayer_1606406369_3103882295$19(Audioplayer_1606406369_3103882295 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
