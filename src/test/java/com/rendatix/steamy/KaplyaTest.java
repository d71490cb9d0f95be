/*
 * Checks how a Kaplya moves and draws, after a started Phone has loaded the frost and drop
 * bitmaps.
 */
package com.rendatix.steamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaplyaTest {
    @Before
    public void loadFrostAndDropMasks() {
        new Phone().start();
    }

    @Test
    public void sidewaysTiltRunsTheDropTowardTheLowerSide() {
        // All four sign pairs are tried, so curPosY must grow past 200 whichever side x points to.
        for (float x : new float[] {9, -9}) {
            for (float y : new float[] {5, -5}) {
                Kaplya drop = new Kaplya(200, 200, 4, 470, 470);
                drop.move(x, y, 0, false);
                assertTrue(x + ", " + y, drop.curPosY > 200);
            }
        }
    }

    @Test
    public void drawStretchesTheDropByHowMuchFasterOneAxisIs() {
        Kaplya drop = new Kaplya(200, 200, 4, 470, 470);
        // The speeds are asserted only after draw, on a canvas over myBitmapIce2, has run.
        drop.move(3, 5, 0, true);
        Canvas frost = new Canvas(FrozenWindowShow.myBitmapIce2);
        drop.draw(frost, frost);
        assertEquals(0, drop.speedX, 0);
        assertEquals(2, drop.speedY, 0);
    }
}
