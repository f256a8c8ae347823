/*
 * A live wallpaper that slides an oversized copy of a chosen image against the screen as the
 * device tilts, giving a parallax look. Orientation sensor events set target angles, and a Handler
 * loop redraws about every 16 ms while the wallpaper is visible, easing the drawn angles toward
 * those targets. The image is decoded and scaled on the first draw and again after any preference
 * change sets the reload flag. Visibility changes start or stop both the sensor listener and the
 * draw loop.
 */
package com.norridex.wallax;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.Toast;

public class ParallaxWallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ParallaxWallpaperEngine();
    }

    private class ParallaxWallpaperEngine extends Engine implements SensorEventListener,SharedPreferences.OnSharedPreferenceChangeListener {

        /* Main Variables */
        private final Runnable mDrawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private Bitmap mImage;
        private final Handler mHandler = new Handler();
        private boolean mIsVisible;
        private long mRefreshRate;
        /**
         * Aimed angles hold the latest sensor readings in degrees, while actual angles trail
         * behind them and are the values used for drawing.
         */
        private float mAimedXangle = 0, mAimedYangle = 0,
                      mActualXangle = 0, mActualYangle = 0;
        private int mEffectStrength;

        /* Sensor Variables */
        private SensorManager mSensorManager;
        private Sensor mOrientationSensor;

        /* Preferences */
        private SharedPreferences mSharedPreferences;

        /* Flags */
        private boolean shouldReloadImage = true;

        public ParallaxWallpaperEngine() {
            /* Initializing sensors and registering with Sensor Manager */
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            mSensorManager.registerListener(this, mOrientationSensor, SensorManager.SENSOR_DELAY_FASTEST);

            /* Wallpaper options */
            mEffectStrength = 2;
            // Integer division gives 16 ms between frames, roughly 60 per second.
            mRefreshRate = 1000 / 60;

            /* Get shared preferences */
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ParallaxWallpaper.this);
            mSharedPreferences.registerOnSharedPreferenceChangeListener(ParallaxWallpaperEngine.this);

            // This first draw only reschedules itself if mIsVisible is true, which starts false,
            // so the loop keeps running only after onVisibilityChanged(true).
            mHandler.post(mDrawRunner);
        }

        private void prepareImage(Canvas c, float maxAdjustment) {
            // The default "empty" marks that no image path has been chosen, in which case the
            // bundled default image is used.
            if(!mSharedPreferences.getString("pref_key_image_path", "empty").equals("empty")) {
                try {
                    mImage = BitmapFactory.decodeFile(mSharedPreferences.getString("pref_key_image_path", "empty"));
                    // decodeFile returns null for a file it cannot read, so a missing or bad path
                    // also falls back to the bundled image.
                    if(mImage == null) mImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_wallpaper);
                } catch(Exception e) {
                    mImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_wallpaper);
                }
            } else {
                mImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_wallpaper);
            }
            // Four margins are added to each side length so the image still covers the canvas at
            // either end of its movement. For example, a 1080x1920 canvas at strength 2 gives a
            // margin of 108 and a 1512x2352 image.
            mImage = scaleCenterCrop(mImage, c.getHeight() + (int)(maxAdjustment * 4), c.getWidth() + (int)(maxAdjustment * 4));
            shouldReloadImage = false;
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas(null);
                c.drawColor(Color.BLACK);

                // The strength is only re-read on a reload, before the margin is computed, so a
                // changed setting takes effect on the next draw after onSharedPreferenceChanged
                // sets the reload flag.
                if(shouldReloadImage) mEffectStrength = Integer.parseInt(mSharedPreferences.getString("pref_key_wallpaper_effect", "10"));

                // Integer division happens before the result is widened to float. At the default
                // strength of 10, 1080/50 gives 21 rather than 21.6.
                float adjustH = c.getHeight() / (mEffectStrength * 5);
                float adjustW = c.getWidth() / (mEffectStrength * 5);
                float maxAdjustment = Math.min(adjustH, adjustW);

                if(shouldReloadImage) prepareImage(c, maxAdjustment);

                // Each frame moves halfway toward the target, so an aim of 40 from 0 draws at 20,
                // then 30, then 35, which smooths out sensor jitter.
                mActualXangle = (mAimedXangle + mActualXangle) / 2;
                mActualYangle = (mAimedYangle + mActualYangle) / 2;

                // An angle of -90 gives no shift, 0 gives half of maxAdjustment and 90 gives the
                // full amount.
                float marginLeft = ((mActualXangle + 90) / 180) * maxAdjustment;
                float marginTop = ((mActualYangle + 90) / 180) * maxAdjustment;

                // The origin lands between -maxAdjustment and -2*maxAdjustment, so the image's
                // extra width leaves no black edge on either side.
                c.drawBitmap(mImage, ((-maxAdjustment) - marginLeft), ((-maxAdjustment) - marginTop), null);
            } catch(Exception e) {

            } finally {
                // The canvas is only unlocked if lockCanvas succeeded.
                if(c != null) holder.unlockCanvasAndPost(c);
            }

            // Pending callbacks are cleared before re-posting, so at most one draw stays queued
            // even when onVisibilityChanged also posted one.
            mHandler.removeCallbacks(mDrawRunner);
            if(mIsVisible) mHandler.postDelayed(mDrawRunner, mRefreshRate);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mIsVisible = visible;
            if(visible) {
                mSensorManager.registerListener(this, mOrientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
                mHandler.post(mDrawRunner);
            } else {
                mSensorManager.unregisterListener(this, mOrientationSensor);
                mHandler.removeCallbacks(mDrawRunner);
            }
        }

        @Override
        public void onDestroy() {
            mSensorManager.unregisterListener(this, mOrientationSensor);
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * The source is scaled by the larger ratio so it covers the target, then centred, and the
         * overflow is clipped. For example, a 1000x1000 source into 1512x2352 uses a scale of
         * 2.352, giving 2352x2352 at left -420.
         */
        public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();

            float xScale = (float) newWidth / sourceWidth;
            float yScale = (float) newHeight / sourceHeight;
            float scale = Math.max(xScale, yScale);

            float scaledWidth = scale * sourceWidth;
            float scaledHeight = scale * sourceHeight;

            float left = (newWidth - scaledWidth) / 2;
            float top = (newHeight - scaledHeight) / 2;

            RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

            Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
            Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(source, null, targetRect, null);

            return dest;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Roll drives the horizontal shift and pitch drives the vertical shift.
            mAimedXangle = sensorEvent.values[2];
            mAimedYangle = sensorEvent.values[1];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any key change triggers a reload of both the image and the strength on the next
            // draw.
            shouldReloadImage = true;
            Toast.makeText(ParallaxWallpaper.this, "Wallpaper successfully updated!", Toast.LENGTH_LONG).show();
        }
    }
}
