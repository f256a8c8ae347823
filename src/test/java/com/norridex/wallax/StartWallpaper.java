/*
 * Renders the wallpaper to a PNG from system properties for screen size, image path, effect
 * strength and one orientation reading. Settings are entered on the settings screen before the
 * engine is shown, so its first frame already uses them. One tilt is then sent, and 30 frames let
 * the eased angle settle before the screen bitmap is written.
 */
package com.norridex.wallax;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The start: runs the wallpaper with WallpaperHost doing the wallpaper framework's part (see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWallpaper {

    @Test
    public void run() throws Exception {
        // A size without an "x" or with a non-numeric part throws here.
        String[] size = System.getProperty("size", "1080x1920").split("x");
        WallpaperHost host = new WallpaperHost(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        enter("pref_key_image_path", System.getProperty("image"));
        enter("pref_key_wallpaper_effect", System.getProperty("strength"));
        host.show();
        String[] reading = System.getProperty("orientation", "0,0,0").split(",");
        float[] values = new float[reading.length];
        for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(reading[i]);
        host.tilt(values);
        // Each frame closes half of the remaining angle, so after 30 frames the offset is within
        // 2^-30 of its target.
        for (int i = 0; i < 30; i++) host.frame();
        File out = new File(System.getProperty("out", "target/wallpaper.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            host.screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        // Hiding the engine at the end also takes it off the sensor.
        host.engine.onVisibilityChanged(false);
    }

    private static void enter(String key, String value) {
        // A missing property leaves that setting as it is.
        if (value == null) return;
        WallpaperHost.setting(key).setText(value);
        // This prints the latest toast, which is an earlier one if this change showed none.
        System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
