/*
 * Starts the panel, builds the activity returned by LauncherTest.launcher() through setup, and
 * renders its window into a 1280 by 720 PNG under target. The panel comes first because
 * TestSupport.panel() sets the panel.url property. Native graphics mode is what makes drawing onto
 * the Canvas produce real pixels.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start: the stand-in panel, then the launcher activity under Robolectric, drawn to target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in panel at " + TestSupport.panel().baseUrl());
        Activity activity = Robolectric.buildActivity(LauncherTest.launcher()).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Exact specs force the bitmap's size, so layout and draw fill it whatever screen
        // Robolectric simulates.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Made absolute so the printed path is complete; mkdirs covers a first run with no target
        // directory.
        File png = new File("target/launcher.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen written to " + png);
    }
}
