package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True on large and extra large screens.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's smallest width in dp.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }
}
