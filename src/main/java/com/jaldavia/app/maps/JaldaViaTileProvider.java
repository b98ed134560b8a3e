package com.jaldavia.app.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.OkHttpMapTileDownloader;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;

/**
 * A tile provider that hands out blank tiles outside bounds and tracks a busy flag for
 * JaldaViaTilesOverlay.
 */
public class JaldaViaTileProvider extends MapTileProviderArray {

    private final Handler handler;
    private boolean useFallbackTile = false;
    private boolean busy = false;
    private BoundingBoxE6 bounds;

    public JaldaViaTileProvider(final ITileSource aTileSource, final Handler pDownloadFinishedListener) {
        this(aTileSource, pDownloadFinishedListener,
                new MapTileModuleProviderBase[]{new OkHttpMapTileDownloader(aTileSource, true),
                        new OkHttpMapTileDownloader(aTileSource)});
    }

    protected JaldaViaTileProvider(final ITileSource aTileSource, final Handler pDownloadFinishedListener,
                                     final MapTileModuleProviderBase[] aTileProviderList) {
        // The listener is not passed to the superclass. It is kept here and sent messages 1 from
        // mapTileRequestFailed and 0 from mapTileRequestCompleted.
        super(aTileSource, null, aTileProviderList);
        this.handler = pDownloadFinishedListener;
    }

    private Drawable createBlankDrawable() {
        // Square tiles use getTileSource().getTileSizePixels() for both sides. A pooled bitmap is reused when one is
        // available.
        Bitmap bitmap = BitmapPool.getInstance().obtainSizedBitmapFromPool(getTileSource().getTileSizePixels(), getTileSource().getTileSizePixels());
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getTileSource().getTileSizePixels(), getTileSource().getTileSizePixels(), Bitmap.Config.ARGB_8888);
        }

        // Clears to fully transparent so no earlier pixels of a pooled bitmap show through.
        bitmap.eraseColor(Color.TRANSPARENT);
        return new ReusableBitmapDrawable(bitmap);
    }

    private boolean isTileInBounds(MapTile tile) {
        // With no bounds, every tile counts as inside.
        if (bounds == null) return true;
        TileProjection projection = new TileProjection(getTileSource().getTileSizePixels(), tile.getX(), tile.getY(), tile.getZoomLevel());
        BoundingBoxE6 boundingBox = projection.getBoundingBox();

        boolean leftCrosses = bounds.contains(boundingBox.getLatNorthE6(), boundingBox.getLonWestE6());
        boolean rightCrosses = bounds.contains(boundingBox.getLatSouthE6(), boundingBox.getLonEastE6());
        // A tile is inside only when both bounds.contains(...) checks on its box corners pass.
        return leftCrosses && rightCrosses;
    }

    @Override
    public void mapTileRequestFailed(MapTileRequestState state) {
        super.mapTileRequestFailed(state);

        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void mapTileRequestCompleted(MapTileRequestState state, Drawable drawable) {
        super.mapTileRequestCompleted(state, drawable);

        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void detach() {
        super.detach();
        mTileCache.clear();
    }

    @Override
    public Drawable getMapTile(MapTile pTile) {
        // First check if tile is out of bounds.
        if (!isTileInBounds(pTile)) {
            Drawable d = createBlankDrawable();
            return d;
        } else {
            Drawable d = super.getMapTile(pTile);
            // tile not available yet
            if (d == null) {
                // A tile that is not ready clears busy, so isIdle() returns true until markBusy()
                // is called again.
                busy = false;
            }
            return d;
        }
    }

    @Override
    public int getMinimumZoomLevel() {
        return getTileSource().getMinimumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel() {
        return getTileSource().getMaximumZoomLevel();
    }

    @Override
    protected void putTileIntoCache(MapTileRequestState pState, Drawable pDrawable) {
        if (!useFallbackTile) super.putTileIntoCache(pState, pDrawable);
        else super.putTileIntoCache(pState, OkHttpMapTileDownloader.DUMMY_TILE);
    }

    /**
     * busy is set by markBusy() before each overlay draw and cleared in getMapTile() when a tile returns
     * null.
     */
    public boolean isIdle() {
        return !busy;
    }

    public void markBusy() {
        busy = true;
    }
}
