/*
 * Wraps another TileProvider so that zoom levels above maxZoom are served by enlarging one
 * quadrant of the tile one level up, recursively until maxZoom is reached. maxZoom follows
 * GoogleMapsFragment.zoomSubject through a weak reference, and finalize clears that subscription.
 * getTile always draws onto a transparent 256x256 bitmap and returns it as PNG bytes, so zooms
 * with no data yield an empty tile.
 */
package com.jaldavia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Makes it possible to overzoom a tile provider, based on lower zoom levels of map data
 */
public class OverZoomTileProvider implements TileProvider {

    /**
     * Holds the zoom subscription made in the constructor until finalize clears it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private TileProvider delegate;
    private Paint paint = new Paint();
    /**
     * Deepest zoom requested from the delegate; it is 8 until zoomSubject emits.
     */
    private int maxZoom = 8;

    public OverZoomTileProvider(TileProvider delegate, GoogleMapsFragment googleMapsFragment) {
        this.delegate = delegate;
        subscriptions.add(googleMapsFragment.zoomSubject.subscribe(weakMaxZoomSetter(this)));
    }

    private static Action1<Integer> weakMaxZoomSetter(OverZoomTileProvider provider) {
        // The subscription keeps only a weak reference, so it does not hold the provider in
        // memory. Once the provider is collected, ref.get() returns null and emitted values are
        // ignored.
        final WeakReference<OverZoomTileProvider> ref = new WeakReference<OverZoomTileProvider>(provider);
        return new Action1<Integer>() {
            @Override
            public void call(Integer maxZoom) {
                OverZoomTileProvider p = ref.get();
                if (p != null) {
                    p.setMaxZoom(maxZoom);
                }
            }
        };
    }

    private static byte[] encodePng(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        final byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private void drawTile(Canvas canvas, int zoom, int x, int y) {
        Bitmap bitmap = loadOverZoomBitmap(x, y, zoom);
        if (bitmap != null) {
            // The pixels are copied onto the canvas at the origin, so the source bitmap can be
            // recycled right away.
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
        }
    }

    /**
     * Each level above maxZoom crops a 128x128 quadrant of the parent tile and scales it to
     * 256x256. Example with maxZoom 8 and tile (5,6) at zoom 10: it uses the top-right quadrant of
     * (2,3) at zoom 9. That tile in turn uses the bottom-left quadrant of (1,1) at zoom 8, which
     * comes from the delegate.
     */
    private Bitmap loadOverZoomBitmap(int originalX, int originalY, int originalZoom) {
        if (originalZoom > maxZoom) {
            // An even column is the left half of its parent, and an even row is the top half.
            boolean left = originalX % 2 == 0;
            boolean top = originalY % 2 == 0;
            final int zoom = originalZoom - 1;
            // Integer division maps a child tile to its parent, e.g. 5/2 = 2.
            final int x = originalX / 2;
            final int y = originalY / 2;
            Bitmap bitmap = loadOverZoomBitmap(x, y, zoom);
            if (bitmap == null) {
                // A missing tile at any ancestor level leaves the whole chain empty.
                return null;
            }
            // The quadrant offsets assume the decoded parent tile is 256x256.
            final int tileWidth = 256;
            final int tileHeight = 256;
            final int stretchWidth = tileWidth / 2;
            final int stretchHeight = tileHeight / 2;
            int tileX, tileY;
            if (left && top) {
                tileX = 0;
                tileY = 0;
            } else if (!left && top) {
                tileX = tileWidth / 2;
                tileY = 0;
            } else if (left) {
                tileX = 0;
                tileY = tileHeight / 2;
            } else {
                tileX = tileWidth / 2;
                tileY = tileHeight / 2;
            }
            Bitmap subBitmap = Bitmap.createBitmap(bitmap, tileX, tileY, stretchWidth, stretchHeight);
            // With filtering off, each source pixel becomes a 2x2 block instead of being smoothed.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(subBitmap, tileWidth, tileHeight, false);
            return scaledBitmap;
        } else {
            Tile tile = delegate.getTile(originalX, originalY, originalZoom);
            // Both null and NO_TILE from the delegate give null, so drawTile draws nothing.
            if (tile != null && tile != NO_TILE) {
                return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            } else {
                return null;
            }
        }
    }

    public void setMaxZoom(int maxZoom) {
        Timber.d("setting max zoom until overzooming to %d", maxZoom);
        // Applies from the next getTile call onward.
        this.maxZoom = maxZoom;
    }

    @Override
    protected void finalize() throws Throwable {
        subscriptions.clear();
        super.finalize();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // The result is always a 256x256 PNG. eraseColor(Color.TRANSPARENT) keeps it fully transparent when
        // nothing is drawn.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        drawTile(canvas, zoom, x, y);
        // The PNG bytes are a separate copy, so the bitmap can be recycled before the Tile is
        // built.
        byte[] bytes = encodePng(bitmap);
        bitmap.recycle();
        return new Tile(256, 256, bytes);
    }
}
