package com.norridex.wallax;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.EditTextPreference;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import com.android.internal.view.BaseSurfaceHolder;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the wallpaper framework's part, which Robolectric does not do: it creates the
 * engine as the framework does, gives it a screen-sized surface drawn into a bitmap, shows it and
 * feeds it the orientation sensor.
 */
class WallpaperHost {
    final Bitmap screen;
    final WallpaperService.Engine engine;
    final ShadowSensorManager sensors;
    /**
     * Registered before the engine is created, so any sensor lookup the engine makes finds it.
     */
    private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    int frames;

    WallpaperHost(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ParallaxWallpaper service = Robolectric.setupService(ParallaxWallpaper.class);
        sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(orientation);
        engine = service.onCreateEngine();
        ((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                frames++;
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };
        // Set by reflection, since no framework runs to allow drawing.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
    }

    /** Makes the engine visible and lets it draw its first frame. */
    WallpaperHost show() {
        engine.onVisibilityChanged(true);
        // Runs the drawing posted on becoming visible.
        shadowOf(getMainLooper()).idle();
        return this;
    }

    /** Lets the engine draw its next frame. */
    void frame() {
        // Advances the clock by one 60 fps frame, so a draw posted with that delay runs once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    void tilt(float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, values).build());
    }

    /** Opens the settings screen, as a user would, at the preference with this key. */
    static EditTextPreference setting(String key) {
        // Each call builds a new activity. setText saves the value to the shared preferences, and
        // that change reaches any registered listeners.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (EditTextPreference) settings.findPreference(key);
    }
}
