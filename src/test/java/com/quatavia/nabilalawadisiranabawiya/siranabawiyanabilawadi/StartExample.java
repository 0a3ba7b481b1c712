/*
 * Picks the screen class from Host.SCREENS whose simple name contains the -Dscreen value, launches
 * it through a new Host, and prints its title and each row's two text lines. It then draws the
 * window's decor view into an ARGB_8888 bitmap and saves that bitmap as a PNG.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: launches the player screen named by -Dscreen (1606406367, 1606406369 or
 * 1606406372) under Robolectric, with Host doing only the host's part (the lecture server on
 * localhost, the services the app asks for, the binding). It prints the rows the screen lists and
 * writes a picture of the screen to target/screen-ID.png.
 * <pre>mvn -B test -Dtest=StartExample -Dscreen=1606406369</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        String id = System.getProperty("screen", "1606406369");
        // The match uses contains, so an id that matches no class runs nothing and the test still
        // passes, while a partial id can match several classes, each of which writes to the same
        // file name.
        for (Class<? extends Audioplayer_1606406369_3103882295> screenClass : Host.SCREENS) {
            if (!screenClass.getSimpleName().contains(id))
                continue;
            Audioplayer_1606406369_3103882295 screen = new Host().launch(screenClass);
            System.out.println(screen.getTitle());
            for (int i = 0; i < screen.trackList.getChildCount(); i++) {
                View row = screen.trackList.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            View root = screen.getWindow().getDecorView();
            // createBitmap throws if the decor view has not been laid out and its width or height
            // is 0.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // FileOutputStream does not create the target directory, so the directory must already
            // exist.
            try (OutputStream out = new FileOutputStream("target/screen-" + id + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/screen-" + id + ".png");
        }
    }
}
