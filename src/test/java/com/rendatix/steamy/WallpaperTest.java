/*
 * Checks the running wallpaper through a Phone. Each test writes preferences, starts the engine,
 * then feeds touches, sensor readings, page offsets and frames. It then samples pixels of the
 * drawn screen or the alpha of myBitmapIce2, the frost layer. Bare background is compared exactly,
 * and blended layers within a small tolerance. The Phone is built per test but started inside each
 * test, so preferences can be written before start.
 */
package com.rendatix.steamy;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_PROXIMITY;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Expected colours of the pictures named beside each constant.
     */
    static final int BLUE = 0xff14286e;   // raw/wall1, FREEPIC "1"
    static final int RED = 0xff782814;    // raw/wall4, FREEPIC "3"
    static final int FROST = 0xffe1ebf5;  // raw/wall2
    static final int DROP = 0xff96dcff;   // raw/kapl1

    final Phone phone = new Phone();

    /** top drawn at the given alpha over bottom. */
    static int over(int top, int alpha, int bottom) {
        // Blends each channel on its own, ignoring alpha in the result.
        return Color.rgb(mix(Color.red(top), Color.red(bottom), alpha),
                mix(Color.green(top), Color.green(bottom), alpha), mix(Color.blue(top), Color.blue(bottom), alpha));
    }

    static int mix(int top, int bottom, int alpha) {
        // Integer division rounds down; for example, a channel of 255 at alpha 224 over 0 gives
        // 255 * 224 / 255 = 224.
        return (top * alpha + bottom * (255 - alpha)) / 255;
    }

    static void assertNear(int expected, int actual) {
        // Adds the absolute red, green and blue differences, ignoring alpha; a total up to 6
        // passes, which absorbs rounding in blending.
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), off <= 6);
    }

    static int frost(int x, int y) {
        // Only alpha is read: 255 is full frost and 0 is wiped bare.
        return Color.alpha(FrozenWindowShow.myBitmapIce2.getPixel(x, y));
    }

    /** A finger drawn along a row, long enough on the frost for its drop to grow past 3. */
    void stroke(int fromX, int toX, int y) {
        phone.touch(ACTION_DOWN, fromX, y);
        // Moves go every 10 pixels from fromX: 60 to 260 sends 21 moves, and toX is reached only
        // when the span is a multiple of 10.
        for (int x = fromX; x <= toX; x += 10) {
            phone.touch(ACTION_MOVE, x, y);
        }
        phone.touch(ACTION_UP, toX, y);
    }

    void tap(int x, int y) {
        phone.touch(ACTION_DOWN, x, y);
        phone.touch(ACTION_UP, x, y);
    }

    @Test
    public void startDrawsTheChosenBackgroundUnderTheFrostAndKeepsFraming() {
        // Committed before start, so the first frame already uses the red background.
        phone.settings().edit().putString("FREEPIC", "3").commit();
        phone.start();

        // Mid-screen the frost is expected over red at alpha 224.
        assertNear(over(FROST, 224, RED), phone.screen().getPixel(160, 235));
        phone.frames(5);
        // After five frames another frame is still scheduled, so the frame loop keeps running.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void showingTheWallpaperAgainLaysFreshFrost() {
        phone.start();
        stroke(100, 200, 100);
        assertEquals(0, frost(150, 100));

        // Becoming visible again must restore full frost where the stroke wiped it.
        phone.engine.onVisibilityChanged(true);
        assertEquals(255, frost(150, 100));
    }

    @Test
    public void fingerWipesTheFrostAndLeavesItsDropRunning() {
        phone.start();
        stroke(60, 260, 100);

        Bitmap screen = phone.screen();
        // On the stroke the background shows bare, at (160, 300) below it does not, and the
        // stroke's end at x 260 shows the drop over blue at alpha 224.
        assertEquals(BLUE, screen.getPixel(160, 100));
        assertNotEquals(BLUE, screen.getPixel(160, 300));
        assertNear(over(DROP, 224, BLUE), screen.getPixel(260, 100));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void smallDropIsNotPaintedAtX320OnAWiderScreen() {
        phone.start();
        tap(440, 100);
        // On a 480dp-wide screen, a tap at x 440 must leave full frost at x 320.
        assertEquals(255, frost(320, 100));
    }

    @Test
    public void tiltPastTwoRunsDropsDownThroughTheFrost() {
        phone.start();
        stroke(60, 160, 100);

        for (int i = 0; i < 20; i++) {
            // Twenty readings of y 1.5 must not carry the drop 40 rows down to y 140; twenty of
            // 9.8 below must.
            phone.sense(TYPE_ACCELEROMETER, 0, 1.5f, 0);
        }
        assertEquals(255, frost(160, 140));

        for (int i = 0; i < 20; i++) {
            phone.sense(TYPE_ACCELEROMETER, 0, 9.8f, 0);
        }
        assertEquals(0, frost(160, 140));
    }

    @Test
    public void dropUnderTheFingerIsTakenIntoTheFingersDrop() {
        phone.start();
        stroke(60, 160, 100);
        assertNear(over(DROP, 224, BLUE), phone.screen().getPixel(160, 100));

        // A second finger below and right of the drop, with gravity on z, must take in the first
        // drop, so its spot shows bare blue again.
        phone.touch(ACTION_DOWN, 180, 120);
        phone.sense(TYPE_ACCELEROMETER, 0, 0, 9.8f);
        assertEquals(BLUE, phone.screen().getPixel(160, 100));
    }

    @Test
    public void backgroundFollowsTheTiltOnlyWithMove3D() {
        phone.start();
        // Without IMOVE3D, a sideways reading of 13 keeps the left edge opaque; with it, that edge
        // is left transparent.
        phone.sense(TYPE_ACCELEROMETER, 13, 0, 0);
        assertEquals(255, Color.alpha(phone.screen().getPixel(2, 235)));

        phone.settings().edit().putBoolean("IMOVE3D", true).commit();
        phone.sense(TYPE_ACCELEROMETER, 13, 0, 0);
        assertEquals(0, Color.alpha(phone.screen().getPixel(2, 235)));
    }

    @Test
    public void breathLaysFrostBackWhileSomethingIsNear() {
        phone.start();
        stroke(30, 40, 40);
        // A near reading of 0 lays no frost back on its own; with HOT on it does; a far reading of
        // 5 stops it, so alpha stays where it was.
        phone.sense(TYPE_PROXIMITY, 0);
        phone.frames(3);
        assertEquals(0, frost(40, 40));

        phone.settings().edit().putBoolean("HOT", true).commit();
        phone.sense(TYPE_PROXIMITY, 0);
        phone.frames(3);
        int laid = frost(40, 40);
        assertTrue(laid > 0);

        phone.sense(TYPE_PROXIMITY, 5);
        phone.frames(3);
        assertEquals(laid, frost(40, 40));
    }

    /**
     * Sets the speed, lays fresh frost by showing the wallpaper again, taps near the corner, runs
     * 20 frames, then returns the alpha lost at (235, 235).
     */
    int thawAfterTwentyFrames(String speed) {
        phone.settings().edit().putString("SPEEDFREEZ", speed).commit();
        phone.engine.onVisibilityChanged(true);
        tap(40, 40);
        phone.frames(20);
        return 255 - frost(235, 235);
    }

    @Test
    public void frostThinsAfterATouchAtThePaceSpeedFreezSets() {
        phone.start();
        int slow = thawAfterTwentyFrames("1");
        int veryFast = thawAfterTwentyFrames("4");

        assertTrue(slow > 0);
        assertTrue(veryFast > slow);
        // A spot far below the tap, at (40, 400), must keep full frost after both runs.
        assertEquals(255, frost(40, 400));
    }

    @Test
    public void frostDoesNotThawWhileTheHomeScreenScrolls() {
        phone.start();
        tap(40, 40);
        for (int i = 1; i <= 20; i++) {
            // Offsets step from 1/40 to 20/40 with a page step of 0.25, one frame after each; the
            // frost at (235, 235) must still be full at the end.
            phone.engine.onOffsetsChanged(i / 40f, 0, 0.25f, 0, 0, 0);
            phone.frames(1);
        }
        assertEquals(255, frost(235, 235));
    }

    @Test
    public void pageScrollMovesBackgroundAndFrostOnlyWithMove() {
        phone.start();
        tap(160, 200);

        // With IMOVE not turned off, offset 1 must show the tapped spot bare at x 125 and not at
        // 170.
        phone.engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        Bitmap screen = phone.screen();
        assertEquals(BLUE, screen.getPixel(125, 200));
        assertNotEquals(BLUE, screen.getPixel(170, 200));

        phone.settings().edit().putBoolean("IMOVE", false).commit();
        phone.engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        // With IMOVE false, the same offset leaves the spot unmoved, so x 170 shows blue.
        assertEquals(BLUE, phone.screen().getPixel(170, 200));
    }
}
