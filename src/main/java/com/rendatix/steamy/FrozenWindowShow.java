/*
 * Runs a live wallpaper that shows a background picture behind a frost layer, which the user wipes
 * away with a finger and which then thaws on a timer. The engine keeps an off-screen square
 * bitmap, myBitmapIce2, as the frost. Touch events punch holes in it along a Bresenham line, the
 * draw_frame runnable fades it with a mask and can refreeze it, and drawScreen composites
 * background, frost and drops onto the wallpaper surface. The engine constructor reads preferences
 * before onCreate loads bitmaps, so the picture choice and speed keys are set when loading starts.
 * Accelerometer readings move, merge and discard the Kaplya drops held in kaplist, and also set
 * the parallax shift and the idle frame delay.
 */
package com.rendatix.steamy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class FrozenWindowShow extends WallpaperService {
    private boolean iLic;
    /**
     * Base context stored by each engine's onCreate and returned by getContext; it stays null
     * until the first engine has been created.
     */
    private static Context CONTEXT;
    /**
     * Full-colour brush images decoded from raw resources; only their alpha channels, extracted
     * into alpha1, alpha2 and alpha3, are used for drawing.
     */
    Bitmap alpha1s, alpha2s;
    public static final String SHARED_PREFS_NAME = "FrozenSettings";

    static final boolean e3D = false;
    static final boolean dPic = false;
    static final boolean IBMenu = false;
    /**
     * myBitmap is the background picture, loaded in onCreate and reloaded when the choosePref
     * setting changes; its measured size also bounds where drops may live.
     */
    public static Bitmap myBitmap, myBitmap1, myBitmap2, myBitmap3;//BMPs
    public static Bitmap podkapl;
    public static Bitmap kapl1;
    public static Bitmap kapl3;
    /**
     * Untouched frost image from raw wall2; it is copied into myBitmapIce2 to restore full frost
     * and blended in by drawIce to refreeze.
     */
    static Bitmap myBitmapIce;
    /**
     * Background size recorded after loading; onAccelerationChanged removes any drop outside
     * 0..aBitWidth by 0..aBitHeight.
     */
    public static int aBitWidth;
    public static int aBitHeight;
    /**
     * Working frost layer, a square whose side is the longer screen side; every wipe, thaw,
     * refreeze and black bar is drawn into it, and drawScreen lays it over the background.
     */
    static Bitmap myBitmapIce2;
    /**
     * Speed key "1".."4", mapped wherever koof is computed: "1" gives SLOW, "3" FAST, "4"
     * VERYFAST, and "2" or anything else gives 1.
     */
    public static String sMF; //Частота и скорость растаивания
    static final String sMFreez = "2";
    /**
     * Multipliers for the melt timing. The fade alpha is divided by koof and the restart threshold
     * is 700 * koof ticks, so a smaller value thaws faster; FAST gives a threshold of 420 ticks.
     */
    static final double FAST = 0.6;
    static final double VERYFAST = 0.3;
    static final double SLOW = 2;
    /**
     * Built-in background choice: "1" loads wall1, "2" wall3, "3" wall4 and "4" wall5.
     */
    public static String sFP; //Номер фоновой картинки (настройка "FREEPIC")
    public static int screen_width;
    public static int screen_height;
    /**
     * True when the screen is at least as tall as it is wide; it is recomputed in onCreate,
     * onSurfaceChanged and onOffsetsChanged, and chooses the background placement and which side
     * gets the black bar.
     */
    public static boolean isVertical = true;
    public static Random rnd = new Random();
    public static boolean iPic;

    /**
     * Delay in milliseconds between frames while thawing, passed to postDelayed; preferences
     * overwrite it with "1" 65, "2" 45, "3" 33 or "4" 18.
     */
    static int frame_rate = 25;
    public static boolean iHot;
    /**
     * URI string of the user-chosen picture, read from the default shared preferences key PIC; an
     * empty string means none is chosen and a built-in picture is used.
     */
    public static String picURI;
    /**
     * Drop being formed by the current touch: created on ACTION_DOWN, then either stored in
     * kaplist or drawn once and released on ACTION_UP.
     */
    private Kaplya kap;
    /**
     * Horizontal scroll shift in pixels. Because the frost layer is drawn at -gOffset/5, a screen
     * touch x plus gOffset/5 gives the matching frost-layer x.
     */
    public static int gOffset = 0;
    public static int shir = 20;
    /**
     * ofs_old2 holds the last xOffset seen by onOffsetsChanged, so that the next call can tell
     * whether the screen is scrolling.
     */
    private float ofs_old;
    private float ofs_old2;
    /**
     * True while the home screen scrolls; it stops tick from advancing and stops drawSrc from
     * fading, and drawScreen clears it after each frame.
     */
    private boolean lock = false;
    public static boolean i3D;
    /**
     * Posts draw_frame to the Looper of the thread that constructs the service; drawFrame removes
     * pending callbacks before each post, so at most one frame is queued.
     */
    private final Handler mHandler = new Handler();
    public static boolean iBM;
    /**
     * When iMove is false, drawScreen zeroes gOffset so nothing follows scrolling; when iMove3D is
     * false, offset3D is zeroed and the idle delay is pinned to its maximum.
     */
    boolean iMove = true;
    boolean iMove3D = true;
    Bitmap alpha1;
    Bitmap snow, ice;
    Bitmap alpha2, alpha3s;
    Bitmap alpha3;
    /**
     * True while the proximity sensor reports near and HOT is on; draw_frame then refreezes the
     * frost every frame.
     */
    boolean curHot = false;
    private String fps = "2"; //String, потому что так задано в настройках

    @Override
    public Engine onCreateEngine() {
        return new FrozenWindowEngine();
    }

    /**
     * One wallpaper instance: it reacts to preference, accelerometer and proximity changes and
     * drives the frame loop through mHandler.
     */
    class FrozenWindowEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener,
            AccelerometerListener,ProximityListener {
        /**
         * Half widths and heights of the brush masks, used to centre a stamp on the touch point;
         * they are filled in onCreate after extractAlpha.
         */
        private int alpha1W;
        private int alpha1H;
        private int alpha2W;
        private int alpha2H;
        private int alpha3W;
        private int alpha3H;

        /**
         * Blends the full frost image at alpha 34 of 255 over the frost layer on each call, so
         * wiped holes fill back in gradually over a number of frames.
         */
        protected void drawIce(int OfTick) {
            Canvas canvas = new Canvas(myBitmapIce2);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(34);
            canvas.drawBitmap(myBitmapIce, 0, 0, paint);

        }

        /**
         * One animation step: advance tick while melting and not scrolling, fade the frost,
         * refreeze if hot and near, then draw; drawFrame posts this runnable again while visible,
         * which keeps the chain going.
         */
        private final Runnable draw_frame = new Runnable() {
            public void run() {
                // tick 300 means idle. A touch sets it to 301, after which it grows by one per
                // frame, except while scrolling locks it.
                if ((tick >= 301) && (!lock)) {
                    tick++;
                }
                drawSrc(300);
                double koof = 1;
                if (sMF.equals("3")) {
                    koof = FAST;
                }
                if (sMF.equals("4")) {
                    koof = VERYFAST;
                }
                if (sMF.equals("1")) {
                    koof = SLOW;
                }

                // Refreezing needs both the HOT setting and a near proximity reading; each frame
                // adds another alpha-34 layer of frost on top of the thawing.
                if ((iHot)&&(curHot)) {
                    drawIce((int) ((700 + tick) * koof));
                }
                drawFrame(1);
            }

        };

        /**
         * Fades the frost by drawing the ice mask with DST_OUT, which removes destination coverage
         * in proportion to source alpha. Each frame acts on the result of the last one, so the
         * thinning accumulates, and the alpha also rises with tick.
         */
        protected void drawSrc(int OfTick) {

            if (!lock) {
                double koof = 1;
                if (sMF.equals("3")) {
                    koof = FAST;
                }
                if (sMF.equals("4")) {
                    koof = VERYFAST;
                }
                if (sMF.equals("1")) {
                    koof = SLOW;
                }
                Canvas canvas = new Canvas(myBitmapIce2); //сюды снега
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                // Worked values with OfTick 300: koof 1 and tick 400 give 16*100/20 = 80; koof 2
                // and tick 400 give 40; koof 0.6 and tick 350 give 66. Tick 300 gives 0, so an
                // idle wallpaper does not thaw.
                paint.setAlpha((int)(16/koof *(tick - OfTick) / 20));
                canvas.drawBitmap(ice, 0, 0, paint);
            }
        }

        float sx = 1;
        float sy = 1;
        /**
         * Longer and shorter display side, set in onCreate; they stay 1 until then, which is why
         * the constructor's preference read skips every bitmap load.
         */
        private int scrMax = 1;
        private int scrMin = 1;
        private boolean mVisible;
        /**
         * Last touch positions in screen coordinates. They start at negative values, off the frost
         * layer, and ACTION_MOVE shifts them into the old and older slots.
         */
        float touchX = -160;
        float touchY = -240;
        float oldTouchX = -155;
        float oldTouchY = -233;
        float old2TouchX = -165;
        float old2TouchY = -245;
        int tcolor = 0;
        int rad = 1;
        private SharedPreferences mPrefs;

        /**
         * Registers for changes, then reads all settings once with a null key, which fills sFP,
         * sMF, iPic and the rest without reloading any bitmap. This runs before onCreate, which
         * relies on those values.
         */
        FrozenWindowEngine() {
            mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(mPrefs, null);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            iBM = prefs.getBoolean("IBACKMENU", false);
            sMF = prefs.getString("SPEEDFREEZ", sMFreez);
            fps = prefs.getString("FPS", "2");
            if (fps.equals("1")) frame_rate = 65;
            if (fps.equals("2")) frame_rate = 45;
            if (fps.equals("3")) frame_rate = 33;
            if (fps.equals("4")) frame_rate = 18;
            sFP = prefs.getString("FREEPIC", "1");
            i3D = prefs.getBoolean("I3D", false);
            iPic = prefs.getBoolean("choosePref", false);

            iMove = prefs.getBoolean("IMOVE", true);
            iMove3D = prefs.getBoolean("IMOVE3D", false);
            iHot = prefs.getBoolean("HOT", false);
            if ((key != null) && (key.equals("choosePref"))) {
                picURI = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("PIC", "");
                // Custom-picture mode: try the chosen URI, and if it cannot be opened show a toast
                // and keep the previous myBitmap; with no URI, use the built-in picture for sFP
                // and fall back to wall1 stretched square.
                if (iPic) {

                    if (!picURI.equals("")) {
                        try {
                            myBitmap = loadBitmapUri(scrMax, scrMax, FrozenWindowShow.picURI, Bitmap.Config.ARGB_8888);
                        } catch (FileNotFoundException e) {
                            Toast.makeText(getBaseContext(),
                                    getResources().getString(R.string.FileNotFound), Toast.LENGTH_LONG).show();
                        }
                        catch (IOException e) {
                            Toast.makeText(getBaseContext(),
                                    getResources().getString(R.string.IOException), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        try {
                            if (sFP.equals("1")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("2")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("3")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("4")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        // myBitmap is static, so it is only null here when the loader returned
                        // null because the size was unreadable, or when nothing was ever loaded.
                        if (myBitmap == null) {
                            myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1);
                        }
                    }

                    // Second chance when the custom picture decoded to null: load the built-in
                    // picture chosen by sFP, then stretched wall1.
                    if (myBitmap==null) {
                        try {
                            if (sFP.equals("1")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("2")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("3")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("4")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        if (myBitmap == null) {
                            myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1);
                        }
                    }
                } else {
                    // Built-in mode: load by resource URI with aspect ratio kept; if that yields
                    // null, decode the same resource by id and stretch it to a square.
                    try {
                        if (sFP.equals("1")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
                        }
                        if (sFP.equals("2")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
                        }
                        if (sFP.equals("3")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
                        }
                        if (sFP.equals("4")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    if (myBitmap == null) {
                        if (sFP.equals("1")) {
                            myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1);
                        }
                        if (sFP.equals("2")) {
                            myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3);
                        }
                        if (sFP.equals("3")) {
                            myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4);
                        }
                        if (sFP.equals("4")) {
                            myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall5);
                        }

                    }
                }

            }

        }

        /**
         * Largest power of two not above floor(ratio), at least 1, as decoders expect for
         * inSampleSize: ratio 5.9 gives 4, and ratio 0.5 gives highestOneBit(0) = 0, so the result
         * is 1.
         */
        private int getPowerOfTwoForSampleRatio(double ratio){
            int k = Integer.highestOneBit((int)Math.floor(ratio));
            if(k==0) return 1;
            else return k;
        }

        /**
         * Decodes a resource at full size and stretches it to exactly _xsize by _ysize with
         * filtering, so the aspect ratio is not kept: 1000x1500 to 1920x1920 scales by 1.92 and
         * 1.28.
         */
        private Bitmap loadBitmap(int _xsize, int _ysize, int Bitmap_id) {
            Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), Bitmap_id);

            int width = _bitmap.getWidth();
            int height = _bitmap.getHeight();

            float scaleWidth = ((float)_xsize) / width;
            float scaleHeight = ((float)_ysize) / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            return Bitmap.createBitmap(_bitmap, 0, 0, width, height, matrix, true);
        }

        /**
         * Two-pass load. A bounds-only decode reads the size, a power-of-two sample shrinks the
         * real decode, and a final scale makes the shorter side equal _xsize. A fresh stream is
         * opened for the second pass because the first one has been read. It returns null when the
         * size cannot be read.
         */
        private Bitmap loadBitmapUri(int _xsize, int _ysize, String uri, Bitmap.Config config) throws FileNotFoundException, IOException{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = config;
            opts.inJustDecodeBounds = true;
            Uri tmpUri = Uri.parse(uri);
            InputStream is = getContentResolver().openInputStream(tmpUri);
            BitmapFactory.decodeStream(is, null, opts);
            is.close();
            int width = opts.outWidth;
            int height = opts.outHeight;

            if((width == -1) ||(height == -1)) return null;

            int minWH = (width<height)?width:height;

            // Integer division: minWH 4000 with _xsize 1000 gives ratio 4, so sample 4; minWH 3000
            // with _xsize 1920 gives 1, so sample 1.
            double ratio = (minWH > _xsize)? (minWH / _xsize) : 1.0;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize =  getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;
            bitmapOptions.inPreferredConfig = config;
            is = getContentResolver().openInputStream(tmpUri);
            Bitmap _bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
            is.close();

            width = _bitmap.getWidth();
            height = _bitmap.getHeight();
            minWH = (width<height)?width:height;

            // Both factors are _xsize / minWH, so the aspect ratio is kept: a 1500x2000 decode
            // with _xsize 1920 scales by 1.28 to 1920x2560.
            float scaleWidth = ((float)_xsize) / minWH;
            float scaleHeight = ((float)_xsize) / minWH;

            return Bitmap.createScaledBitmap(_bitmap, (int)(width*scaleWidth), (int)(height*scaleHeight), true);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            prefs1.getBoolean("ADS", false);
            tekp = 1;
            // Starting curKap at 1 means the first stored drop lands in slot 2.
            curKap = 1;
            iLic = prefs1.getBoolean("LIC", false);
            setTouchEventsEnabled(true);
            CONTEXT = getBaseContext();

            // Sensors start here and again each time the wallpaper becomes visible;
            // onVisibilityChanged stops them when it is hidden.
            if (AccelerometerManager.isSupported()) {
                AccelerometerManager.startListening(this);
            }
            if (ProximityManager.isSupported()) {
                ProximityManager.startListening(this);
            }
            int scrH;
            int scrW;
            // The inner catch ignores NumberFormatException. The outer one catches IO,
            // out-of-memory and null-pointer failures and falls through to the fallback loads
            // after the try, so a failure midway leaves the later fields to those fallbacks.
            try {
                try {
                    tick = 300;

                    DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                    scrH = dm.heightPixels;
                    scrW = dm.widthPixels;
                    scrMax = 1;
                    scrMin = 1;
                    // Worked case: a 1080x1920 display gives scrMax 1920 and scrMin 1080; a
                    // landscape 1920x1080 gives the same pair.
                    if (scrH > scrW) {
                        scrMax = scrH;
                        scrMin = scrW;
                    } else {
                        scrMax = scrW;
                        scrMin = scrH;
                    }

                    // The picture URI comes from the default shared preferences, while every other
                    // setting comes from the FrozenSettings file.
                    picURI=PreferenceManager.getDefaultSharedPreferences(FrozenWindowShow.this.getBaseContext()).getString("PIC", "");
                    if (iPic) {

                        if (!picURI.equals("")) {
                            try {
                                myBitmap = loadBitmapUri(scrMax, scrMax, FrozenWindowShow.picURI, Bitmap.Config.ARGB_8888);
                            } catch (FileNotFoundException e) {
                                Toast.makeText(getBaseContext(),
                                        getResources().getString(R.string.FileNotFound), Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e) {
                                Toast.makeText(getBaseContext(),
                                        getResources().getString(R.string.IOException), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (sFP.equals("1")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("2")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("3")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("4")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);
                            }

                        }

                        if (myBitmap==null) {
                            if (sFP.equals("1")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("2")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("3")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
                            }
                            if (sFP.equals("4")) {
                                myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);
                            }

                        }

                    } else {
                        if (sFP.equals("1")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall1", Bitmap.Config.ARGB_8888);
                        }
                        if (sFP.equals("2")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall3", Bitmap.Config.ARGB_8888);
                        }
                        if (sFP.equals("3")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall4", Bitmap.Config.ARGB_8888);
                        }
                        if (sFP.equals("4")) {
                            myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall5", Bitmap.Config.ARGB_8888);
                        }

                    }

                    // Brush masks for wiping and the kapl1 and podkapl drop images.
                    alpha1s = BitmapFactory.decodeResource(getResources(), R.raw.scrb);
                    alpha2s = BitmapFactory.decodeResource(getResources(), R.raw.scrb2);
                    alpha3s = BitmapFactory.decodeResource(getResources(), R.raw.scrb3);
                    snow = BitmapFactory.decodeResource(getResources(), R.raw.scrbsnow); //маска для снега
                    kapl1 = BitmapFactory.decodeResource(getResources(), R.raw.kapl1);
                    podkapl = BitmapFactory.decodeResource(getResources(), R.raw.podkapl);
                    if (scrW > scrH) {
                        isVertical = false;
                    } else {
                        isVertical = true;
                    }
                    //вериткалс and горизонталс для сноу скейла
                    if (isVertical) {
                        // Loaded as ALPHA_8 because drawSrc only needs coverage for DST_OUT; both
                        // orientation branches load the same square size.
                        ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/ice", Bitmap.Config.ALPHA_8);
                    } //загружаем в память снег для вертикального алгоритма
                    else {
                        ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/ice", Bitmap.Config.ALPHA_8);
                    } //и для хоризонтального, но тут и так у всех одинаковые размеры

                    alpha1 = alpha1s.extractAlpha(); //выдераем матрицу из трех штучек ака прозрачность
                    alpha2 = alpha2s.extractAlpha();
                    alpha3 = alpha3s.extractAlpha();
                    podkapl = podkapl.extractAlpha(); //и четвертой
                    alpha1W = alpha1.getWidth() / 2; //определяем размеры половинок всех штучек, которые мы только что выдрали
                    alpha1H = alpha1.getHeight() / 2;
                    alpha2W = alpha2.getWidth() / 2; //НАДО ИСПОЛЬЗОВАТЬ ПОСЛЕ ВЫДЕРЖКИ ИЗ РЕСУРСОВ АЛЬФАКАНАЛА, ИНАЧЕ СМЕШЕТСЯ
                    alpha2H = alpha2.getHeight() / 2;
                    alpha3W = alpha3.getWidth() / 2;
                    alpha3H = alpha3.getHeight() / 2;

                    // Square of the longer side, so the frost layer still covers the screen after
                    // rotation and after the gOffset/5 shift.
                    myBitmapIce2 = Bitmap.createBitmap(scrMax, scrMax, Bitmap.Config.ARGB_8888);

                    // The frost image is loaded once and painted onto the working layer, giving a
                    // fully frozen start.
                    myBitmapIce = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/wall2", Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(myBitmapIce2);        //делаем новый холст

                    //рисуем на холсте обоину с размерами экрана в пикселах
                    canvas.drawBitmap(myBitmapIce, 0, 0, null);
                    // The background size is measured here because loadBitmapUri keeps the aspect
                    // ratio, so the width and height can differ from scrMax.
                    aBitWidth = myBitmap.getWidth();
                    aBitHeight = myBitmap.getHeight();

                } catch (NumberFormatException e) {
                }
            } catch (IOException e) {
                e.printStackTrace();

            } catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Fallbacks after the try: whatever is still null is rebuilt from resource ids with
            // stretching.
            if (myBitmap == null) {
                if (sFP.equals("1")) {
                    myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1);
                }
                if (sFP.equals("2")) {
                    myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3);
                }
                if (sFP.equals("3")) {
                    myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4);
                }
                if (sFP.equals("4")) {
                    myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall5);
                }

            }

            if (ice==null) {
                ice = loadBitmap(scrMax, scrMax, R.raw.ice);
            }

            // If the frost image failed, the working layer is recreated too, because it was built
            // from that image.
            if (myBitmapIce==null) {
                myBitmapIce = loadBitmap(scrMax, scrMax, R.raw.wall2);
                myBitmapIce2 = Bitmap.createBitmap(scrMax, scrMax, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(myBitmapIce2);        //делаем новый холст
                //рисуем на холсте обоину с размерами экрана в пикселах
                canvas.drawBitmap(myBitmapIce, 0, 0, null);
                aBitWidth = myBitmap.getWidth();
                aBitHeight = myBitmap.getHeight();

            }

            // Masks are decoded and extracted again outside the try so they exist even when the
            // try aborted first; after a clean load these replace equivalent copies.
            alpha1s = BitmapFactory.decodeResource(getResources(), R.raw.scrb);
            alpha2s = BitmapFactory.decodeResource(getResources(), R.raw.scrb2);
            alpha3s = BitmapFactory.decodeResource(getResources(), R.raw.scrb3);
            snow = BitmapFactory.decodeResource(getResources(), R.raw.scrbsnow); //маска для снега
            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            scrH = dm.heightPixels;
            scrW = dm.widthPixels;
            if (scrW > scrH) {
                isVertical = false;
            } else {
                isVertical = true;
            }
            alpha1 = alpha1s.extractAlpha();
            alpha2 = alpha2s.extractAlpha();
            alpha3 = alpha3s.extractAlpha();

            alpha1W = alpha1.getWidth() / 2; //определяем размеры половинок всех штучек, которые мы только что выдрали
            alpha1H = alpha1.getHeight() / 2;
            alpha2W = alpha2.getWidth() / 2; //НАДО ИСПОЛЬЗОВАТЬ ПОСЛЕ ВЫДЕРЖКИ ИЗ РЕСУРСОВ АЛЬФАКАНАЛА, ИНАЧЕ СМЕШЕТСЯ
            alpha2H = alpha2.getHeight() / 2;
            alpha3W = alpha3.getWidth() / 2;
            alpha3H = alpha3.getHeight() / 2;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(draw_frame);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            tick = 300;
            if (visible) {
                Canvas canvas = new Canvas(myBitmapIce2);        //делаем новый холст with size screen
                //рисуем на холсте обоину с размерами экрана в пикселах
                canvas.drawBitmap(myBitmapIce, 0, 0, null);
                if (AccelerometerManager.isSupported()) {
                    AccelerometerManager.startListening(this);
                }
                if (ProximityManager.isSupported()) {
                    ProximityManager.startListening(this);
                }
                drawFrame(1);
            } else {
                if (AccelerometerManager.isSupported()) {
                    AccelerometerManager.stopListening();
                }
                if (ProximityManager.isSupported()) {
                    ProximityManager.stopListening();
                }
                mHandler.removeCallbacks(draw_frame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            tick = 300;
            Canvas canvas = new Canvas(myBitmapIce2);        //делаем новый холст with size screen
            //рисуем на холсте обоину с размерами экрана в пикселах
            canvas.drawBitmap(myBitmapIce, 0, 0, null);
            screen_width = width;
            screen_height = height;
            if (screen_width > screen_height) {
                isVertical = false;
            } else {
                isVertical = true;
            }
            if (isVertical) {
                try {
                    ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/ice", Bitmap.Config.ALPHA_8);
                } //загружаем в память снег для вертикального алгоритма
                catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ice = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.steamy/raw/ice", Bitmap.Config.ALPHA_8);
                } catch (IOException e) {
                    e.printStackTrace();
                }  //и для хоризонтального, но тут и так у всех одинаковые размеры
            }


            drawFrame(format);

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(draw_frame);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xStep, float yStep, int xPixels, int yPixels) {
            float dOfs;
            dOfs = Math.abs(xOffset - ofs_old2);
            lock = false;
            // пока экран прокручивается, растаивание не идёт
            if (dOfs > 0.00002) {
                lock = true;
            } else {
                lock = false;
            }
            ofs_old2 = xOffset;
            if (screen_width > screen_height) {
                isVertical = false;
            } else {
                isVertical = true;
            }
            if (isVertical) {
                // Worked case: 1080x1920 with xOffset 0.5 gives (1920 - 1080) * 0.5 = 420; in
                // landscape gOffset is 0.
                gOffset = (int) ((screen_height - screen_width) * xOffset);
            } else {
                gOffset = 0;
            }
        }

        /**
         * Draws one frame, always unlocking the canvas in finally, then queues the next draw_frame
         * unless the wallpaper is hidden.
         */
        void drawFrame(int format) {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    drawScreen(c, format);
                }  //это отрисовка после расчетов
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            mHandler.removeCallbacks(draw_frame);
            // Idle frames wait delay3D, which the accelerometer stretches while the phone is
            // still; thawing frames wait frame_rate.
            if (tick == 300) {
                if (mVisible) {
                    mHandler.postDelayed(draw_frame, delay3D);

                }
            } else {
                if (mVisible) {
                    mHandler.postDelayed(draw_frame, frame_rate);
                }
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            touchGX = event.getX();
            touchGY = event.getY();
            Canvas canvas = new Canvas(myBitmapIce2); //делаем холст для draw operations
            // Must match the /5 used in drawScreen, or wipes would land beside the finger when the
            // screen is scrolled.
            int koof3D = 5;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldTouchX = event.getX();
                oldTouchY = event.getY();
                touchX = event.getX();
                touchY = event.getY();
                sostTouch = 1;
                kap = new Kaplya(touchX + gOffset / koof3D, touchY, 2, aBitWidth, aBitHeight);
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                old2TouchX = touchX;
                old2TouchY = touchY;
                oldTouchX = touchX;
                oldTouchY = touchY;
                touchX = event.getX();
                touchY = event.getY();
                sostTouch = 2;
                //шоб совсем уж прозрачным не трогать
                int pix = myBitmapIce.getPixel((int) touchX, (int) touchY);
                if (Color.alpha(pix) > 20) {
                    if (kap != null) {
                        kap.startPos(touchX + gOffset / koof3D, touchY, "+");
                    }
                } else {
                    if (kap != null) {
                        kap.startPos(touchX + gOffset / koof3D, touchY, "-");
                    }
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchX = event.getX();
                touchY = event.getY();
                touchGX = 0;
                touchGY = 0;
                sostTouch = 3;
                if (kap != null) {
                    // A drop smaller than 3 is drawn once into the frost layer on both canvas
                    // arguments and not kept.
                    if (kap.getSize() < 3) {
                        kap.draw(canvas, canvas);

                    } else {
                        // Rotating slot index: 19 wraps to 1 and is then raised to 2, so stored
                        // drops occupy slots 2 through 19 and the oldest is overwritten.
                        if (curKap >= 19) {
                            curKap = 1;
                        }
                        curKap++;
                        kaplist[curKap] = kap;
                    }
                    kap = null;
                }
            }
            double koof = 1;
            if (sMF.equals("3")) {
                koof = FAST;
            }
            if (sMF.equals("4")) {
                koof = VERYFAST;
            }
            if (sMF.equals("1")) {
                koof = SLOW;
            }
            // Starts or restarts thawing: an idle tick of 300, or one past 700 * koof, becomes
            // 301. With koof 1, tick 750 goes back to 301 and the fade alpha restarts near 0.
            if ((tick == 300) | (tick > 700 * koof)) {
                tick = 301;
            }
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setStyle(Paint.Style.FILL);
            // DST_IN keeps the destination only in proportion to source alpha, and with paint
            // alpha 0 the alpha2 stamp wipes the frost where it lands.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            paint.setAlpha(0);

            canvas.drawBitmap(alpha2, touchX - alpha2W + gOffset / koof3D, touchY - alpha2H, paint);

            // Connects the previous and current touch points in frost-layer coordinates so fast
            // swipes leave no gaps.
            drawBresenhamLine((int) (oldTouchX + gOffset / koof3D), (int) (oldTouchY), (int) (touchX + gOffset / koof3D), (int) (touchY));
            // Counts touch events handled.
            allMelt++;
        }

        /**
         * Composites one frame: background shifted by scroll and tilt, optional black bar into the
         * frost layer, frost at alpha 224, then every stored drop.
         */
        void drawScreen(Canvas c, int format) {
            c.save();


            if (!iMove) {
                gOffset = 0;
            }
            if (!iMove3D) {
                offset3D = 0;
            }

            if (isVertical) {
                // Worked case: 1080x1920, gOffset 420 and offset3D 0 give -84 - 420 = -504, so the
                // wide background is centred and moves a fifth of the scroll.
                c.drawBitmap(myBitmap, -gOffset / 5 - (screen_height - screen_width) / 2 + offset3D, 0, null); //источник, ox, oy
            } else {
                c.drawBitmap(myBitmap, 0, 0, null); //источник, ox, oy
            }

            if (isVertical) {
                Canvas canvas = new Canvas(myBitmapIce2); // сюды рисуем барик
                Paint black = new Paint();
                black.setColor(Color.BLACK);
                // The bar is drawn into the persistent frost layer, along the bottom tenth in
                // portrait and the right tenth in landscape.
                if (iBM) {
                    canvas.drawRect(0, screen_height - screen_height / 10, screen_width + gOffset, screen_height, black);
                }
            } else {
                Canvas canvas = new Canvas(myBitmapIce2); // сюды рисуем барик
                Paint black = new Paint();
                black.setColor(Color.BLACK);
                if (iBM) {
                    canvas.drawRect(screen_width - screen_width / 10, 0, screen_width, screen_height, black);
                }
            }
            Paint paint = new Paint();
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);

            // Alpha 224 of 255 lets the background show faintly through full frost.
            paint.setAlpha(224);
            c.drawBitmap(myBitmapIce2, -gOffset / 5, 0, paint);

            Canvas canvas = new Canvas(myBitmapIce2); // сюды рисуем кпл

            // Slots 1 through 19 are visited; slot 0 is never used.
            for (int ii = 1; ii < 20; ii++) {

                if (kaplist[ii] != null) {
                    kaplist[ii].draw(canvas, c);
                }
            }

            c.restore();
            // Clearing lock after every frame means scrolling must keep producing offset changes
            // to stay locked.
            if (lock) {
                lock = false;
            }
        }

        @Override
        public void onAccelerationChanged(float x, float y, float z) { //функция которая двигает каплями
            float s1, s2, ss;

            if (kaplist != null) {
                for (int ii = 1; ii < 20; ii++) {
                    if (kaplist[ii] != null) {

                        // A drop within 40 pixels of the current touch on both axes is absorbed,
                        // growing the held drop by 2; touchGX and touchGY are zeroed on ACTION_UP.
                        if ((Math.abs(kaplist[ii].getX() - touchGX) < 40) && (Math.abs(kaplist[ii].getY() - touchGY) < 40)) {
                            kaplist[ii] = null;
                            if (kap!=null) {
                                kap.setSize(kap.getSize() + 2);
                            }
                        } else {
                            for (int k = ii + 1; k < 20; k++) {
                                if (kaplist[k] != null) {
                                    s1 = kaplist[ii].getSize();
                                    s2 = kaplist[k].getSize();
                                    // Overlapping drops merge into slot ii: sizes 6 and 8 give 14
                                    // / 1.2 ≈ 11.67, capped at 20; x is averaged, y stays that of
                                    // ii, and slot k is cleared.
                                    if ((Math.abs(kaplist[ii].getX() - kaplist[k].getX()) < (s1 + s2)) && (Math.abs(kaplist[ii].getY() - kaplist[k].getY()) < (s1 + s2))) {
                                        ss=(s1 + s2) / 1.2f;
                                        if (ss>20) {
                                            ss=20;
                                        }
                                        kaplist[ii].setSize(ss);
                                        kaplist[ii].setX((kaplist[ii].getX() + kaplist[k].getX()) / 2);
                                        kaplist[k] = null;
                                    }
                                }
                            }
                            // Drops outside the background bounds are removed; drops inside move
                            // only when |x| or |y| exceeds 2.
                            if ((kaplist[ii].getX() >= 0) && (kaplist[ii].getX() <= aBitWidth)
                                    && (kaplist[ii].getY() >= 0) && (kaplist[ii].getY() <= aBitHeight)) {
                                if ((Math.abs(x) > 2) || (Math.abs(y) > 2)) {
                                    kaplist[ii].move(x, y, z, isVertical);
                                }
                            } else {
                                kaplist[ii] = null;
                            }
                        }

                    }
                }
            }
            // Signed half square of x: x = 3 gives (int) 4.5 = 4, and x = -3 gives -4.
            int k = 1;
            if (x < 0) {
                k = -1;
            }
            offset3D = (int) (k * x * x / 2);
            // While the tilt is steady, delay3D grows by 5 toward 1000 / frame_rate * 4. For
            // frame_rate 45 that limit is 22 * 4 = 88, so from 20 it stops at 90. Any tilt change
            // resets it to frame_rate.
            if (Math.abs(offset3D - offset3D_old) < 1) {
                if (delay3D < 1000 / frame_rate * 4) {
                    delay3D = delay3D + 5;
                }
            } else {
                delay3D = frame_rate;
            }
            if (!iMove3D) {
                delay3D = 1000 / frame_rate * 4;
            }
            offset3D_old = offset3D;
        }

        @Override
        public void onProximityChanged(float x, float y, float z) {
            if (iHot) {
                if (x<0.01){
                    curHot = true;
                } else {
                    curHot = false;
                }
            }


        }

    }

    /**
     * Tilt shift added to the background x in drawScreen; offset3D_old holds the previous value to
     * detect steadiness.
     */
    public int offset3D = 0;
    public int offset3D_old = 0;
    /**
     * Delay used by drawFrame while idle, adjusted by onAccelerationChanged.
     */
    public int delay3D = 20; //задержка в мс до следующего кадра и начальное значение
    public int allMelt = 1;
    int curKap = 1;
    int tekp = 0;
    /**
     * Shared frame counter: 300 is idle, and 301 and above count thawing frames.
     */
    long tick = 300;
    /**
     * Stored drops, indexed 1..19 by every loop; null marks an empty slot.
     */
    private Kaplya[] kaplist = new Kaplya[20];
    /**
     * Current touch in screen coordinates for absorbing drops; set to 0 when the finger lifts.
     */
    float touchGX;
    float touchGY;
    /**
     * Touch phase: 1 on down, 2 on move, 3 on up.
     */
    public int sostTouch;


    /**
     * Returns 1, -1 or 0 by the sign of x.
     */
    private int sign(int x) {
        return (x > 0) ? 1
                : (x < 0) ? -1 : 0;
    }

    /**
     * Steps a Bresenham line and stamps the alpha2 wipe on every tenth step. From (0,0) to (5,2)
     * it visits (1,0), (2,1), (3,1), (4,2), (5,2).
     */
    public void drawBresenhamLine(int xstart, int ystart, int xend, int yend) {
        int des = 0;
        int dx = xend - xstart; // расстояние по оси х
        int dy = yend - ystart; // расстояние по оси y
        int incx = sign(dx); //определяем знак приращения
        int incy = sign(dy);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }

        int pdx, pdy, es, el;

        // The longer axis gets the straight step; the shorter one only moves when the error term
        // goes negative.
        if (dx > dy) //определяем главное направление наклона прямой
        {
            pdx = incx;
            pdy = 0;
            es = dy;
            el = dx;
        } else {
            pdx = 0;
            pdy = incy;
            es = dx;
            el = dy;
        }

        int x = xstart;
        int y = ystart;
        // Starting the error at half the long length centres the diagonal steps: for el 5 and es
        // 2, err runs 2, 0, -2 then 3, 1, -1 then 4, 2.
        int err = el / 2;
        // The step counter starts at 1 here, so for a 25-step line the stamps land on steps 9 and
        // 19.
        des++;
        if (des >= 10) {
            Canvas canvas = new Canvas(myBitmapIce2);
            Paint paint = new Paint();
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            paint.setAlpha(0);
            canvas.drawBitmap(alpha2, x - alpha2.getWidth() / 2, y - alpha2.getHeight() / 2, paint);
            des = 0;
        }

        for (int t = 0; t < el; t++) //отрисовка отрезка
        {
            err -= es;
            if (err < 0) {
                err += el;
                x += incx;
                y += incy; //движение по диагонали
            } else {
                x += pdx;
                y += pdy; //движение по прямой
            }
            des++;
            if (des >= 10) {
                Canvas canvas = new Canvas(myBitmapIce2);
                Paint paint = new Paint();
                paint.setFilterBitmap(false);
                paint.setStyle(Paint.Style.FILL);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                paint.setAlpha(0);
                canvas.drawBitmap(alpha2, x - alpha2.getWidth() / 2, y - alpha2.getHeight() / 2, paint);
                des = 0;
            }
        }

    }

    /**
     * Returns the context saved by the latest engine onCreate, or null before any engine exists.
     */
    public static Context getContext() {
        return CONTEXT;
    }

}
