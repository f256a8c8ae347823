/*
 * Checks the parallax wallpaper engine under Robolectric with native graphics, driving it through
 * WallpaperHost on a 1080x1920 screen bitmap that every test gets already shown. Tests read
 * colours of the drawn screen, often by walking from an edge to the first disc pixel, and compare
 * them with the disc and background colours of the bundled 64x64 image. Tilts, frames and settings
 * edits all go through the host, so each test follows a device's order: change something, let a
 * frame draw, then read the screen.
 */
package com.norridex.wallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParallaxWallpaperTest {
    // The bundled image: 64x64, a disc of radius 16 in its middle on another colour.
    static final int DISC = 0xFFF0C828, BACKGROUND = 0xFF1E3C8C;

    // At the default strength 10 the margin is min(1080, 1920) / 50 = 21 px.
    final WallpaperHost host = new WallpaperHost(1080, 1920).show();

    /** Steps from (x, y) by (dx, dy) to the first pixel of the disc. */
    int stepsToDisc(int x, int y, int dx, int dy) {
        // The loop has no bound, so it depends on a disc pixel lying on the path; if none does,
        // getPixel goes past the bitmap and throws. That is why callers start on row 960 or column
        // 540, through the disc's middle.
        int steps = 0;
        while (host.screen.getPixel(x + steps * dx, y + steps * dy) != DISC) steps++;
        return steps;
    }

    @Test
    public void drawsTheBundledImageCentreCroppedOverTheWholeScreen() {
        // Scaled to cover 1164x2004, the disc's radius is about 500 px on both axes.
        assertEquals(BACKGROUND, host.screen.getPixel(0, 0));
        assertEquals(BACKGROUND, host.screen.getPixel(1079, 1919));
        // With a radius near 500 around x = 540, the disc's edges on row 960 lie near x = 40 and x
        // = 1040, so 90 and 990 fall just inside.
        assertEquals(DISC, host.screen.getPixel(90, 960));
        assertEquals(DISC, host.screen.getPixel(990, 960));
        // The disc's top edge is near y = 960 - 500 = 460, so y = 500 is inside it and y = 420 is
        // above it.
        assertEquals(DISC, host.screen.getPixel(540, 500));
        assertEquals(BACKGROUND, host.screen.getPixel(540, 420));
    }

    @Test
    public void anOrientationReadingMovesTheImageHalfwayTowardItEachFrame() {
        // Distances from the left and top edges to the disc before any tilt, used as the baseline
        // for the movement checks.
        int left = stepsToDisc(0, 960, 1, 0), top = stepsToDisc(540, 0, 0, 1);
        host.tilt(0, 90, 90);
        host.frame();
        // The angle eases 0 -> 45 -> 67.5, so the offset grows by 21 / 4, then by 21 / 8.
        int left1 = stepsToDisc(0, 960, 1, 0);
        // Both axes were tilted by the same 90, so the disc moves the same 5.25 px toward the left
        // and the top; the 1 px delta absorbs rounding of a fractional shift.
        assertEquals(5.25, left - left1, 1);
        assertEquals(5.25, top - stepsToDisc(540, 0, 0, 1), 1);
        host.frame();
        // The second frame closes half of the remaining 45 degrees, so this step is half the
        // first: 2.625 px.
        assertEquals(2.6, left1 - stepsToDisc(0, 960, 1, 0), 1);
    }

    @Test
    public void hiddenItStopsDrawingAndListeningUntilShownAgain() {
        // The engine is itself the sensor listener, so this cast lets the test ask the sensor
        // manager whether it is registered.
        SensorEventListener listener = (SensorEventListener) host.engine;
        host.engine.onVisibilityChanged(false);
        // frames counts the host's lockCanvas calls, so an unchanged count after a 16 ms frame
        // means nothing was drawn while hidden.
        int frames = host.frames;
        host.frame();
        assertEquals(frames, host.frames);
        assertFalse(host.sensors.hasListener(listener));
        // show() makes the engine visible and runs the looper, so at least one frame is drawn and
        // the listener is registered again.
        host.show();
        assertTrue(host.frames > frames);
        assertTrue(host.sensors.hasListener(listener));
    }

    @Test
    public void destroyedItStopsListeningToTheSensorAndTheSettings() {
        host.engine.onDestroy();
        assertFalse(host.sensors.hasListener((SensorEventListener) host.engine));
        WallpaperHost.setting("pref_key_wallpaper_effect").setText("2");
        // No toast after the change shows that no settings listener reacted once the engine was
        // destroyed.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void theMarginFollowsTheEffectStrength() {
        host.frame();
        int left = stepsToDisc(0, 960, 1, 0), right = stepsToDisc(1079, 960, -1, 0);
        // At rest the disc's centre, midway between its two edges, must lie within one 21 px
        // margin of the screen centre x = 540.
        assertEquals(540, left + (1080 - left - right) / 2f, 21);
        WallpaperHost.setting("pref_key_wallpaper_effect").setText("2");
        host.frame();
        // At strength 2 every corner must still show the image's background colour, so the image
        // still covers the whole screen.
        for (int x : new int[] {0, 1079}) {
            for (int y : new int[] {0, 1919}) assertEquals(BACKGROUND, host.screen.getPixel(x, y));
        }
    }

    @Test
    public void aNewImagePathShowsThatImageAndAMissingFileTheBundledOne() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "green.png");
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Toast before = ShadowToast.getLatestToast();
        WallpaperHost.setting("pref_key_image_path").setText(file.getPath());
        // Comparing with the toast from before the change proves that the change showed a new
        // toast, not an older one.
        assertNotSame(before, ShadowToast.getLatestToast());
        assertEquals("Wallpaper successfully updated!", ShadowToast.getTextOfLatestToast());
        host.frame();
        assertEquals(Color.GREEN, host.screen.getPixel(540, 960));
        WallpaperHost.setting("pref_key_image_path").setText(file.getPath() + ".missing");
        host.frame();
        // A path to a missing file brings back the bundled image, whose disc covers the screen
        // centre.
        assertEquals(DISC, host.screen.getPixel(540, 960));
    }
}
