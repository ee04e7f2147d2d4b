/*
 * Starts the launcher activity with the microphone granted, lets its samples report loaded, runs a
 * second of device time and draws the whole window into a 1080x1920 PNG under target. Native
 * graphics mode makes the draw produce real pixels.
 */
package com.lordavel.practicebox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: the launcher activity as Android starts it, pictured into a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Device.grantMic();
        ActivityController<StartScreenActv> c = Robolectric.buildActivity(StartScreenActv.class).setup();
        // Samples are reported loaded after setup, once the start screen is waiting for them.
        Device.reportSamplesLoaded();
        Device.run(1000);
        View root = c.get().getWindow().getDecorView();
        // An exact measure and layout make the window fill the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bm = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        // The path is relative to the working directory the tests run in.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen pictured in " + png);
    }
}
