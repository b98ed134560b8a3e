/*
 * Serves 512×512 map tiles, each built by stitching together the four tiles one zoom level deeper
 * from a fallback provider, so a tile carries twice the detail for its area. getTile first looks
 * in the app's files directory for a PNG cached under the prefix, zoom and coordinates. If there
 * is none, drawSubTiles composes the four child tiles onto a transparent canvas, and the result is
 * encoded with encodePng and written to the cache. Whenever composition is impossible or file I/O
 * fails, the fallback provider's own tile for the same coordinates is returned instead.
 */
package com.jaldavia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HDTileProvider implements TileProvider {

    private final Context context;
    private final String cachePrefix;
    private TileProvider fallbackProvider;
    private Paint paint = new Paint();

    public HDTileProvider(Context context, TileProvider fallbackProvider, String cachePrefix) {
        this.context = context;
        this.fallbackProvider = fallbackProvider;
        this.cachePrefix = cachePrefix;
    }

    /**
     * Compresses the bitmap to lossless PNG bytes in memory; an error while closing the stream is
     * only logged, and the bytes are still returned.
     */
    private static byte[] encodePng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] ret = out.toByteArray();
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private Bitmap createBlankBitmap() {
        // The transparent fill means any quadrant whose child tile is NO_TILE stays see-through in
        // the composed tile.
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    /**
     * Child coordinates double the parent's, so x=3, y=5 at zoom 10 read (6,10), (6,11), (7,10)
     * and (7,11) at zoom 11. Each child is placed at a 256-pixel offset in one quadrant of the
     * canvas. Returns false when all four are NO_TILE or any is null, and draws nothing in those
     * cases.
     */
    private boolean drawSubTiles(Canvas canvas, int zoom, int x, int y) {

        Tile topLeft, bottomLeft, topRight, bottomRight;
        topLeft = fallbackProvider.getTile(x * 2, y * 2, zoom + 1);
        bottomLeft = fallbackProvider.getTile(x * 2, y * 2 + 1, zoom + 1);
        topRight = fallbackProvider.getTile(x * 2 + 1, y * 2, zoom + 1);
        bottomRight = fallbackProvider.getTile(x * 2 + 1, y * 2 + 1, zoom + 1);

        if (topLeft == TileProvider.NO_TILE && bottomLeft == TileProvider.NO_TILE
                && topRight == TileProvider.NO_TILE && bottomRight == TileProvider.NO_TILE) {
            return false;
        }
        // A null child means the fallback could not supply it now; composing without it would save
        // an incomplete tile to the cache, so the whole attempt is abandoned.
        if (topLeft == null || bottomLeft == null || topRight == null || bottomRight == null) {
            return false;
        }
        if (topLeft != TileProvider.NO_TILE) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(topLeft.data, 0, topLeft.data.length);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // Each decoded child is recycled right after drawing, so at most one extra bitmap is
            // held at a time.
            bitmap.recycle();
        }
        if (bottomLeft != TileProvider.NO_TILE) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bottomLeft.data, 0, bottomLeft.data.length);
            canvas.drawBitmap(bitmap, 0, 256, paint);
            bitmap.recycle();
        }
        if (topRight != TileProvider.NO_TILE) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(topRight.data, 0, topRight.data.length);
            canvas.drawBitmap(bitmap, 256, 0, paint);
            bitmap.recycle();
        }
        if (bottomRight != TileProvider.NO_TILE) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bottomRight.data, 0, bottomRight.data.length);
            canvas.drawBitmap(bitmap, 256, 256, paint);
            bitmap.recycle();
        }
        return true;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {

        int width = 512, height = 512;
        byte[] data = new byte[0];
        boolean hdAvailable = true;


        try {

            // Builds a path such as "<filesDir>/hd-10-3-5" for prefix "hd", zoom 10, x 3, y 5. The
            // order is zoom, x, y, unlike the method's parameter order.
            String filename = String.format("%s/%s-%d-%d-%d",
                    context.getFilesDir(),
                    cachePrefix, zoom, x, y);

            File f = new File(filename);
            // An empty cached file would yield an empty tile, so it is deleted and the tile is
            // composed again.
            if (f.length() == 0 && f.exists()) {
                f.delete();
            }

            if (f.exists()) {
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(filename));
                try {
                    // The buffer is sized from the file length, and the read fills it with the
                    // cached PNG bytes.
                    data = new byte[(int) f.length()];
                    is.read(data, 0, data.length);
                } finally {
                    is.close();
                }
            } else {
                Bitmap bitmap = createBlankBitmap();
                Canvas canvas = new Canvas(bitmap);

                // Compose the tile from the four tiles of the next zoom level
                hdAvailable = drawSubTiles(canvas, zoom, x, y);

                if (hdAvailable) {
                    data = encodePng(bitmap);
                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filename));
                    // If write or flush throws, the partial file is deleted before closing, so the
                    // next call will not treat it as a cache hit.
                    boolean written = false;
                    try {
                        os.write(data);
                        os.flush();
                        written = true;
                    } finally {
                        if (!written) {
                            f.delete();
                        }
                        os.close();
                    }
                }
                // The bitmap is recycled whether or not composition succeeded; the encoded bytes
                // are already held in data.
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            hdAvailable = false;
        } catch (IOException e) {
            e.printStackTrace();
            hdAvailable = false;
        }

        if (hdAvailable) {
            return new Tile(width, height, data);
        }
        // Reached after failed composition or any I/O error, so the caller still gets the
        // standard-resolution tile.
        return fallbackProvider.getTile(x, y, zoom);
    }

}
