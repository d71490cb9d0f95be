/*
 * Drives the FrozenSettings activity next to a running wallpaper and checks three things. Each
 * preference change must show up in FrozenWindowShow's static fields or on the drawn screen. A
 * picture picked through the picker must be scaled, shown and kept across a new start. The
 * full-version row must open a store page.
 */
package com.rendatix.steamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Field initializers run in order, so the wallpaper is started before the settings activity is
     * set up.
     */
    final Phone phone = new Phone().start();
    final FrozenSettings settings = Robolectric.setupActivity(FrozenSettings.class);

    /** A tap on the preference's row of the settings list. */
    void click(String key) {
        // Rows come from the root adapter, so a click takes the same item-click path as a tap; the
        // position also serves as the row id.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row whose key matches is clicked; an unknown key clicks nothing.
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void settingsHoldEveryPreferenceAndReachTheRunningWallpaper() {
        for (String key : new String[] {"fullFW", "SPEEDFREEZ", "FPS", "FREEPIC", "choosePref", "choosePicture",
                "IMOVE", "IMOVE3D", "HOT", "IBACKMENU"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ListPreference speed = (ListPreference) settings.findPreference("SPEEDFREEZ");
        // setValue stores the value directly, so these checks rely on whatever reacts to the
        // stored preference, both the summary and the running wallpaper's sMF.
        speed.setValue("4");
        assertEquals("Very fast", speed.getSummary());
        assertEquals("4", FrozenWindowShow.sMF);

        ((ListPreference) settings.findPreference("FPS")).setValue("1");
        // An FPS entry of "1" is expected to reach the wallpaper as a frame_rate of 65.
        assertEquals(65, FrozenWindowShow.frame_rate);

        ((ListPreference) settings.findPreference("FREEPIC")).setValue("3");
        // Background "3" is the red picture, sampled at (10, 10).
        assertEquals(WallpaperTest.RED, FrozenWindowShow.myBitmap.getPixel(10, 10));

        // choosePicture stays disabled until choosePref is checked.
        assertFalse(settings.findPreference("choosePicture").isEnabled());
        ((CheckBoxPreference) settings.findPreference("choosePref")).setChecked(true);
        assertTrue(settings.findPreference("choosePicture").isEnabled());

        ((CheckBoxPreference) settings.findPreference("IBACKMENU")).setChecked(true);
        // With IBACKMENU on, the pixel at x 160, 5 rows above the bottom, must be dark: red, green
        // and blue summing under 60.
        int bar = phone.screen().getPixel(160, phone.display.heightPixels - 5);
        assertTrue(Integer.toHexString(bar), Color.red(bar) + Color.green(bar) + Color.blue(bar) < 60);
    }

    File picture(int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A uniform fill means any sampled pixel of the decoded picture has this colour.
        bitmap.eraseColor(color);
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour reads back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void ownPictureIsPickedShownAndKeptForTheNextStart() throws IOException {
        // While choosePref is unchecked, a click on choosePicture starts no picker.
        click("choosePicture");
        assertNull(shadowOf(settings).getNextStartedActivityForResult());

        CheckBoxPreference own = (CheckBoxPreference) settings.findPreference("choosePref");
        own.setChecked(true);
        click("choosePicture");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The picker must be a GET_CONTENT request with code 583, which receiveResult below
        // replays.
        assertEquals(583, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        Uri picked = Uri.fromFile(picture(94, 47, Color.YELLOW));
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A 94 by 47 picture comes back as 940 by 470, ten times each side, keeping its 2:1 shape.
        assertEquals(940, FrozenWindowShow.myBitmap.getWidth());
        assertEquals(470, FrozenWindowShow.myBitmap.getHeight());
        // Turning choosePref off and on again must bring back the chosen picture.
        own.setChecked(false);
        own.setChecked(true);
        assertEquals(Color.YELLOW, FrozenWindowShow.myBitmap.getPixel(10, 10));

        // A new Phone sets myBitmap to null before it starts, so yellow here has to be reloaded
        // from what was kept.
        new Phone().start();
        assertEquals(Color.YELLOW, FrozenWindowShow.myBitmap.getPixel(10, 10));

        // A file that does not exist must raise the not-found toast and leave the yellow picture
        // in place.
        Uri missing = Uri.fromFile(new File(folder.getRoot(), "missing.png"));
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("The picture was not found", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.YELLOW, FrozenWindowShow.myBitmap.getPixel(10, 10));
    }

    @Test
    public void fullVersionOpensItsStorePage() {
        click("fullFW");
        // The full-version row must start a view intent on its store page.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://market.android.com/details?id=com.rendatix.steamyfull", store.getDataString());
    }
}
