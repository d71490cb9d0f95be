package com.rendatix.steamy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;


/**
 * Plays the phone's part for the wallpaper: binds FrozenWindowShow, gives it an accelerometer and
 * a proximity sensor, creates its engine on a surface the size of the display and shows it.
 */
class Phone {
    final FrozenWindowShow service = Robolectric.setupService(FrozenWindowShow.class);
    final ShadowSensorManager sensors = shadowOf(service.getSystemService(SensorManager.class));
    final DisplayMetrics display = service.getResources().getDisplayMetrics();
    FrozenWindowShow.FrozenWindowEngine engine;

    Phone() {
        // A fresh process: no picture or page offset left from an earlier start.
        FrozenWindowShow.myBitmap = null;
        FrozenWindowShow.gOffset = 0;
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    Phone start() {
        engine = (FrozenWindowShow.FrozenWindowEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888,
                display.widthPixels, display.heightPixels);
        engine.onVisibilityChanged(true);
        return this;
    }

    /** The "FrozenSettings" preferences file that the settings screen writes. */
    SharedPreferences settings() {
        return service.getSharedPreferences(FrozenWindowShow.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** What drawScreen draws for one frame, the size of the display. */
    Bitmap screen() {
        Bitmap shot = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        engine.drawScreen(new Canvas(shot), PixelFormat.RGBA_8888);
        return shot;
    }

    void touch(int action, float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void sense(int type, float... values) {
        Sensor sensor = service.getSystemService(SensorManager.class).getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /** Lets the engine's frame loop run the given number of frames, showing each one. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            screen();
        }
    }
}
