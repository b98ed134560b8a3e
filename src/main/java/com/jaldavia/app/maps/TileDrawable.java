/*
 * Wraps encoded tile bytes as a Drawable that decodes only on request. decodeTile turns the bytes
 * into a Bitmap and keeps it only through a weak reference, and draw() stretches it over the
 * bounds. If the bitmap was never decoded or has been collected, draw() paints nothing until
 * decodeTile runs again.
 */
package com.jaldavia.app.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TileDrawable extends Drawable {
    private final byte[] data;
    private WeakReference<Bitmap> cachedBitmap = new WeakReference<>(null);

    private ConstantState constantState = new ConstantState() {
        @Override public Drawable newDrawable() {
            // The new drawable shares this byte array and starts with no cached bitmap.
            return new TileDrawable(data);
        }

        @Override public int getChangingConfigurations() {
            return 0;
        }
    };

    public TileDrawable(byte[] data) {
        this(data, 1);
    }

    public TileDrawable(byte[] data, int tileSize) {
        this.data = data;
    }

    // Decodes the tile into inBitmap when possible and keeps a weak reference for draw().
    public Bitmap decodeTile(Bitmap inBitmap, byte[] inTempStorage) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inBitmap = inBitmap;
        o.inTempStorage = inTempStorage;
        // BitmapFactory reuses an inBitmap only into a mutable bitmap. inSampleSize 1 keeps the
        // tile at full resolution.
        o.inMutable = true;
        o.inSampleSize = 1;
        Bitmap result;
        try {
            result = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        } catch (IllegalArgumentException e) {
            // Retry without reusing inBitmap.
            Log.w("TileDrawable", "Error decoding tile", e);
            // BitmapFactory throws IllegalArgumentException when inBitmap cannot hold the decoded
            // image, so the second attempt allocates a new bitmap.
            o.inBitmap = null;
            result = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        }
        cachedBitmap = new WeakReference<>(result);
        return result;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        Bitmap bitmap = cachedBitmap.get();
        if (bitmap != null) {
            // A null source rect draws the whole bitmap, scaled to fill the bounds.
            canvas.drawBitmap(bitmap, null, bounds, null);
        }
    }

    @Override public void setAlpha(int alpha) {
    }

    @Override public void setColorFilter(ColorFilter cf) {
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public ConstantState getConstantState() {
        return constantState;
    }

    @Override public int getIntrinsicWidth() {
        // Reported as 256 px in both dimensions, whatever the size of the decoded bitmap.
        return 256;
    }

    @Override public int getIntrinsicHeight() {
        return 256;
    }
}
