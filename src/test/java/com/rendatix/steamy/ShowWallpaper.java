package com.rendatix.steamy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the wallpaper on the phone that Robolectric plays and saves what it shows to
 * target/wallpaper.png, then opens its settings as the wallpaper picker does and saves them to
 * target/settings.png. Run: mvn -q test -Dtest=ShowWallpaper
 */
@RunWith(RobolectricTestRunner.class)
public class ShowWallpaper {
    @Test
    public void show() throws IOException {
        Phone phone = new Phone().start();
        phone.frames(10);
        save(phone.screen(), "target/wallpaper.png");

        Intent picker = new Intent().setClassName("com.rendatix.steamy", "com.rendatix.steamy.FrozenSettings");
        View window = Robolectric.buildActivity(FrozenSettings.class, picker).setup().visible().get()
                .getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        save(shot, "target/settings.png");
    }

    static void save(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
