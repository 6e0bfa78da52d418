/*
 * Draws outlined text labels into bitmaps and manages map tile images. The tiles ship under the
 * maptiles asset folder and are copied into a maptiles folder in the app's files directory. Label
 * drawing shares static paints and padding, which are rebuilt only when the density passed in
 * changes. copyTileFromAssets checks hasAssetTile, which relies on a cached asset listing, before
 * writing to the path from getTileFile; deleteUnusedTiles prunes that same folder. The my-location
 * switch is kept in the default shared preferences.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MapTiles {

    private static final String TAG = LogTag.buildClassTag(MapTiles.class);
    private static final String TILE_DIR = "maptiles";
    private static final String MY_LOCATION_KEY = "map_mylocation_enabled";
    private static final float STROKE_FACTOR = 3.5f;
    private static final int PADDING_FACTOR = 2;
    private static final int TEXT_SIZE_FACTOR = 14;
    /**
     * Starts at -1 so the first createLabelBitmap call, with any real density, builds the paints.
     */
    private static float density = -1f;
    private static int padding;
    private static Paint strokePaint = null;
    private static Paint textPaint;
    /**
     * Asset listing that hasAssetTile fills on first use and never refreshes.
     */
    private static String tileNames[];

    private static void updatePaints() {
        float strokeWidth = STROKE_FACTOR * density;
        textPaint = new Paint();
        textPaint.setTextSize(TEXT_SIZE_FACTOR*density);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        // create a stroke paint
        strokePaint = new Paint(textPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0x99000000);
        strokePaint.setStrokeWidth(strokeWidth);
        // SRC makes stroke pixels replace what lies under them instead of blending with it.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // Padding covers the outline width plus a margin. At density 2 the stroke is 7 px, the
        // text size 28 px and the padding ceil(4 + 7) = 11 px.
        padding = (int) Math.ceil(PADDING_FACTOR*density + strokeWidth);
    }

    /**
     * Creates a bitmap filled with the given text in a white font with a translucent shadow all around.
     * Note: the bitmap is allocated on every call.
     */
    public static Bitmap createLabelBitmap(final String text, final float dp) {
        if (dp != density) {
            density = dp;
            updatePaints();
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Bounds are measured from the baseline, so top is negative. With right 100, top -20 and
        // padding 11 the bitmap is 122 by 42 and the baseline sits at y 31, so parts below the
        // baseline fall into the bottom padding.
        int width = bounds.right + 2 * padding;
        int height = Math.abs(bounds.top) + 2 * padding;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The outline is drawn first and the white fill on top of it, so only the part of the
        // stroke outside the glyphs stays visible.
        canvas.drawText(text, padding, height-padding, strokePaint);
        canvas.drawText(text, padding, height-padding, textPaint);
        return bitmap;
    }

    public static boolean hasAssetTile(final Context context, final String tileImage) {
        if (tileNames==null) {
            try {
                tileNames = context.getAssets().list(TILE_DIR);
            } catch (IOException e) {
                tileNames = new String[0];
            }
        }
        for(String name:tileNames) {
            if (name.equals(tileImage)) {
                return true;
            }
        }
        return false;
    }

    public static boolean copyTileFromAssets(final Context context, final String tileImage) {
        if (!hasAssetTile(context, tileImage)) {
            return false;
        }
        try {
            InputStream istr = context.getAssets().open(TILE_DIR+File.separator+tileImage);
            File tileFile = getTileFile(context, tileImage);
            FileOutputStream fout = new FileOutputStream(tileFile);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports the end of the stream; an existing
            // cached file is overwritten.
            while ((len = istr.read(buf))>0) {
                fout.write(buf, 0, len);
            }
            fout.close();
            istr.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static File getTileFile(final Context context, String tileImage) {
        File dir = new File(context.getFilesDir(), TILE_DIR);
        if (!dir.exists()) {
            // isTileCached also calls this, so a cache check creates the folder if it is missing.
            dir.mkdirs();
        }

        return new File(dir, tileImage);
    }

    public static void deleteUnusedTiles(Context context, final ArrayList<String> usedTiles) {
        File dir = new File(context.getFilesDir(), TILE_DIR);
        File[] unusedTiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matches plain file names, so usedTiles must hold names in the same form as
                // tileImage, not paths.
                return !usedTiles.contains(filename);
            }
        });
        // listFiles gives null when the folder does not exist or cannot be read, which leaves
        // nothing to delete.
        if (unusedTiles == null) {
            return;
        }
        for(File f: unusedTiles) {
            f.delete();
        }
    }

    public static boolean isTileCached(final Context context, final String tileImage) {
        return getTileFile(context, tileImage).exists();
    }

    public static boolean isMyLocationEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MY_LOCATION_KEY, false);
    }

    public static void setMyLocationEnabled(final Context context, final boolean enabled) {
        LoggerFactory.getLogger(MapTiles.class).debug("Set my location enabled: " +enabled);
        // apply updates the in-memory preferences at once, so isMyLocationEnabled sees the new
        // value immediately, while the disk write happens in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(MY_LOCATION_KEY, enabled).apply();
    }
}
