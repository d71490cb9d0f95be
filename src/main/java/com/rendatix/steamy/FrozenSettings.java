/*
 * Settings screen for the wallpaper, whose results land in static fields of FrozenWindowShow.
 * onCreate names the shared-preferences file, inflates the screen and registers this activity as a
 * change listener until onDestroy. The picture chooser sends an image request; onActivityResult
 * stores the returned address and decodes it through loadBitmapUri or loadBitmap into
 * FrozenWindowShow.myBitmap, sized to the longer screen side, with fallbacks to a bundled picture.
 * onSharedPreferenceChanged rewrites the speed summary, swaps in one of four bundled pictures
 * through SetFreePic, sets FrozenWindowShow.frame_rate and toggles the chooser.
 */
package com.rendatix.steamy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FrozenSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set once in onCreate from the "ADS" flag, false when that key is unset.
     */
    boolean iAd;
    
      @Override
      protected void onCreate(Bundle icicle) {

          super.onCreate(icicle);
          // The name is set before inflating so the preferences from the XML load and save their
          // values in this named file rather than in the default one.
          getPreferenceManager().setSharedPreferencesName(FrozenWindowShow.SHARED_PREFS_NAME);
          addPreferencesFromResource(R.xml.frozensettings);
          // Registered here and removed in onDestroy, so change callbacks arrive only while this
          // activity exists.
          getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
          SharedPreferences prefs1 = getPreferenceManager().getSharedPreferences();

            // Each key looked up in onCreate must exist in the XML, or findPreference gives null
            // and the following call throws NullPointerException.
            Preference customPref = findPreference("fullFW");
            customPref.setOnPreferenceClickListener(new
                    Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Opens the address with whatever app handles ACTION_VIEW; returning
                            // true marks the click as handled.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri
                                            .parse("https://market.android.com/details?id=com.rendatix.steamyfull"));
                            FrozenSettings.this.startActivity(intent);
                            return true;
                        }
                    });

          Preference choosePicture = findPreference("choosePicture");
          choosePicture.setOnPreferenceClickListener(new
                  Preference.OnPreferenceClickListener() {
                      @Override
                      public boolean onPreferenceClick(Preference preference) {
                          // Any provider that offers images may answer; the request code 583 is
                          // what onActivityResult matches to recognise this result.
                          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                          intent.setType("image/*");
                          FrozenSettings.this.startActivityForResult(intent, 583);
                          return true;
                      }
                  });

          Preference movePref = findPreference("IMOVE");
          Preference HotPref = findPreference("HOT");
          Preference PicPref = findPreference("FREEPIC");
          Preference FPSPref = findPreference("FPS");

          iAd = prefs1.getBoolean("ADS",false);
          // All four are enabled regardless of the "ADS" value read just above.
          movePref.setEnabled(true);
          HotPref.setEnabled(true);
          PicPref.setEnabled(true);
          FPSPref.setEnabled(true);

      }

      @Override
      protected void onDestroy() {

          getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
          super.onDestroy();
      }

    /**
     * Floors the ratio, then keeps only its highest set bit, rounding down to a power of two: 5.7
     * becomes 5, then 4. A ratio below 1 floors to 0, which has no set bit, so 1 is returned and
     * no subsampling happens.
     */
    private int getPowerOfTwoForSampleRatio(double ratio){
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * Decodes the resource at full size, then stretches it to exactly _xsize by _ysize without
     * keeping the aspect ratio; for example 800x600 scaled to 1280x1280 uses factors 1.6 and about
     * 2.13. If the resource can't be decoded, decodeResource returns null and getWidth throws.
     */
    private Bitmap loadBitmap(int _xsize, int _ysize, int Bitmap_id) {
        Bitmap _bitmap = BitmapFactory.decodeResource(this.getResources(),Bitmap_id);

        int width = _bitmap.getWidth();
        int height = _bitmap.getHeight();
        // set the scale
        float scaleWidth = ((float) _xsize) / width;
        float scaleHeight = ((float) _ysize) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // resize the bitmap
        return Bitmap.createBitmap(_bitmap, 0, 0, width, height,matrix, true);
    }

    /**
     * Two passes over the stream. The first, with inJustDecodeBounds, reads only the dimensions;
     * the second decodes pixels at a power-of-two sample size chosen from the shorter side, and
     * the result is then scaled so its shorter side equals _xsize. Returns null when the header
     * can't be read.
     */
    private Bitmap loadBitmapUri(int _xsize, int _ysize, String uri, Bitmap.Config config) throws FileNotFoundException, IOException{
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config;
        opts.inJustDecodeBounds=true;

        Bitmap thumbnail=null;

        Uri tmpUri = Uri.parse(uri);
        // openInputStream throws FileNotFoundException when the provider cannot open the address;
        // the stream is consumed by the bounds pass, so a second one is opened for the pixel pass.
        InputStream is = getContentResolver().openInputStream(tmpUri);
        BitmapFactory.decodeStream(is, null, opts);
        is.close();
        int width = opts.outWidth;
        int height = opts.outHeight;

        // BitmapFactory leaves -1 in outWidth and outHeight when it cannot decode the header.
        if(width == -1 || height == -1){
            thumbnail = null;

        }else{

            // sample ratio from the shorter side
            int originalSize = (width < height) ? width : height;

            // Integer division: a 4000x3000 image with _xsize 1280 gives 3000/1280 = 2, so it is
            // decoded at 2000x1500; a 2000-pixel shorter side gives 1, so no sampling. A shorter
            // side below _xsize also gives 1, and the image is later scaled up.
            if(originalSize<_xsize){originalSize=1;}else
            {
                originalSize=originalSize/_xsize;
            }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(originalSize);
            bitmapOptions.inDither = true;
            bitmapOptions.inPreferredConfig = config;
            is = getContentResolver().openInputStream(tmpUri);
            // If the pixel pass fails, decodeStream returns null and the getWidth call below
            // throws NullPointerException, which SetFreePic and the fallback paths catch.
            Bitmap _bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
            is.close();

            width = _bitmap.getWidth();
            height = _bitmap.getHeight();
            originalSize = (width < height) ? width : height;
            // Both factors come from the shorter side, so the aspect ratio is kept: a decoded
            // 2000x1500 with _xsize 1280 uses about 0.853 and becomes 1706x1280.
            float scaleWidth = ((float) _xsize) / originalSize;
            float scaleHeight = ((float) _xsize) / originalSize;

            thumbnail=Bitmap.createScaledBitmap(_bitmap, (int)(width*scaleWidth), (int)(height*scaleHeight), true);

        }
        return thumbnail;
    }

    /**
     * Only request 583 with RESULT_OK does anything; a cancelled pick or any other request code
     * leaves the preferences and the bitmap untouched.
     */
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case 583 :
                if(resultCode==RESULT_OK)
                {
                    // The picked content address, kept as a string so it can be stored and parsed
                    // again by loadBitmapUri.
                    String selectedImage = data.getData().toString();
                    SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // Keeps the picked address under "PIC" in the default preferences, where the
                    // wallpaper's engine reads it.
                    prefs1.edit().putString("PIC", selectedImage).commit();
                    int scrW, scrH, scrMax;
                    DisplayMetrics dm= getBaseContext().getResources().getDisplayMetrics();
                    scrH=dm.heightPixels;
                    scrW=dm.widthPixels;
                    // The longer screen side, so the picture covers the screen in either
                    // orientation: 480x800 gives 800.
                    if(scrH>scrW) scrMax=scrH; else scrMax=scrW;

                    // An empty address skips the user picture and goes straight to the bundled
                    // wall1.
                    if(!selectedImage.equals(""))
                    {

                        try {
                            // RGB_565 uses two bytes per pixel and has no alpha channel, halving
                            // memory compared with ARGB_8888.
                            FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,selectedImage, Bitmap.Config.RGB_565);

                        } catch (FileNotFoundException e) {

                            // On either exception the assignment never happens, so myBitmap keeps
                            // its earlier value, and the null checks below run only if that
                            // earlier value was null.
                            Toast.makeText(getBaseContext(),getResources().getString(R.string.FileNotFound),Toast.LENGTH_LONG).show();


                        } catch (IOException e) {

                            Toast.makeText(getBaseContext(),getResources().getString(R.string.IOException),Toast.LENGTH_LONG).show();


                        }
                    }
                    else
                    {
                        try {
                            // An android.resource address of package, type and name lets the
                            // bundled raw picture go through the same sampled decode as a user
                            // picture.
                            FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.RGB_565);

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }


                        // If the sampled decode left null, the full-size decode with stretching is
                        // tried.
                        if(FrozenWindowShow.myBitmap==null){FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall1);}

                    }
                    // A second try with ARGB_8888 runs only if every RGB_565 attempt above left
                    // the bitmap null.
                    if(FrozenWindowShow.myBitmap==null){
                        try {
                            FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    if(FrozenWindowShow.myBitmap==null){FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall1);}
                }


                break;
        }


    }

      /**
       * Called for a change to any key in the named file. The speed and picture branches react to
       * their own key only, while the FPS mapping and the chooser toggle are re-applied on every
       * change.
       */
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          if(key.equals("SPEEDFREEZ"))
          {
              ListPreference tmpTextPref = (ListPreference)findPreference("SPEEDFREEZ");
              String tmpS=getResources().getString(R.string.Speed);
              // Values 1 to 4 pick a label; any other value leaves the generic Speed text as the
              // summary.
              if(tmpTextPref.getValue().equals("1"))   tmpS=getResources().getString(R.string.Slow);
              if(tmpTextPref.getValue().equals("2"))   tmpS=getResources().getString(R.string.Normal);
              if(tmpTextPref.getValue().equals("3"))   tmpS=getResources().getString(R.string.Fast);
              if(tmpTextPref.getValue().equals("4"))   tmpS=getResources().getString(R.string.VeryFast);
              tmpTextPref.setSummary(tmpS);
          }
          if(key.equals("FREEPIC"))
          {
              final ListPreference tmpTextPref = (ListPreference)findPreference("FREEPIC");
              // Values 1 to 4 each reload a bundled picture; any other value leaves myBitmap as it
              // was.
              if(tmpTextPref.getValue().equals("1"))
              {
                  SetFreePic(1);
              }
              if(tmpTextPref.getValue().equals("2"))
              {
                  SetFreePic(2);
              }
              if(tmpTextPref.getValue().equals("3"))
              {
                  SetFreePic(3);
              }
              if(tmpTextPref.getValue().equals("4"))
              {
                  SetFreePic(4);
              }
          }

          // The default "2" maps to 45 when the key is unset; a string other than "1" to "4"
          // leaves frame_rate at its previous value.
          String fps = sharedPreferences.getString("FPS", "2");
          if(fps.equals("1")) FrozenWindowShow.frame_rate =65;
          if(fps.equals("2")) FrozenWindowShow.frame_rate =45;
          if(fps.equals("3")) FrozenWindowShow.frame_rate =33;
          if(fps.equals("4")) FrozenWindowShow.frame_rate =18;

          // The chooser stays disabled until the "choosePref" checkbox is set, with false as the
          // default.
          boolean checkpic = sharedPreferences.getBoolean("choosePref",false);
          Preference customPref = findPreference("choosePicture");
          if(checkpic){
          customPref.setEnabled(true);}
          else{customPref.setEnabled(false);}

      }
    /**
     * Loads bundled picture 1 to 4, mapped to wall1, wall3, wall4 and wall5, into myBitmap. Up to
     * four attempts alternate between the sampled decode and the full-size decode, each one
     * running only if the previous attempt left null.
     */
    private void SetFreePic(int i)
    {
                        int scrW, scrH, scrMax;
                        DisplayMetrics dm= getBaseContext().getResources().getDisplayMetrics();
                        scrH=dm.heightPixels;
                        scrW=dm.widthPixels;
                        if(scrH>scrW) scrMax=scrH; else scrMax=scrW;
                        // Clearing first lets the null checks below detect a failed load instead
                        // of mistaking the old picture for success.
                        FrozenWindowShow.myBitmap=null;
        try {

            if(i==1)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
            if(i==2)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
            if(i==3)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
            if(i==4)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if(FrozenWindowShow.myBitmap==null){
                                if(i==1)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall1);
                                if(i==2)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall3);
                                if(i==3)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall4);
                                if(i==4)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall5);}

        // The same two loaders are tried once more in the same order if both earlier attempts left
        // null.
        if(FrozenWindowShow.myBitmap==null){
            try {

                if(i==1)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
                if(i==2)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
                if(i==3)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
                if(i==4)FrozenWindowShow.myBitmap=loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if(FrozenWindowShow.myBitmap==null){
                                if(i==1)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall1);
                                if(i==2)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall3);
                                if(i==3)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall4);
                                if(i==4)FrozenWindowShow.myBitmap=loadBitmap(scrMax,scrMax,R.raw.wall5);}

    }
}
