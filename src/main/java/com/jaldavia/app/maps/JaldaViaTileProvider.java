package com.jaldavia.app.maps;

import android.graphics.Bitmap;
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
        // a(state) and 0 from c(state, drawable).
        super(aTileSource, null, aTileProviderList);
        this.handler = pDownloadFinishedListener;
    }

    private Drawable createBlankDrawable() {
        // Square tiles use l().a() for both sides. A pooled bitmap is reused when one is
        // available.
        Bitmap bitmap = BitmapPool.getInstance().obtainSizedBitmapFromPool(l().a(), l().a());
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(l().a(), l().a(), Bitmap.Config.ARGB_8888);
        }

        // Clears to fully transparent so no earlier pixels of a pooled bitmap show through.
        bitmap.eraseColor(0);
        return new ReusableBitmapDrawable(bitmap);
    }

    private boolean isTileInBounds(MapTile tile) {
        // With no bounds, every tile counts as inside.
        if (bounds == null) return true;
        TileProjection projection = new TileProjection(l().a(), tile.a(), tile.b(), tile.c());
        BoundingBoxE6 boundingBox = projection.getBoundingBox();

        boolean leftCrosses = bounds.b(boundingBox.e(), boundingBox.i());
        boolean rightCrosses = bounds.b(boundingBox.f(), boundingBox.h());
        // A tile is inside only when both bounds.b(...) checks on its box corners pass.
        return leftCrosses && rightCrosses;
    }

    @Override
    public void a(MapTileRequestState state) {
        super.a(state);

        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void c(MapTileRequestState state, Drawable drawable) {
        super.c(state, drawable);

        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void g() {
        super.g();
        h.a();
    }

    @Override
    public Drawable i(MapTile pTile) {
        // First check if tile is out of bounds.
        if (!isTileInBounds(pTile)) {
            Drawable d = createBlankDrawable();
            return d;
        } else {
            Drawable d = super.i(pTile);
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
    public int j() {
        return l().d();
    }

    @Override
    public int k() {
        return l().c();
    }

    @Override
    protected void n(MapTileRequestState pState, Drawable pDrawable) {
        if (!useFallbackTile) super.n(pState, pDrawable);
        else super.n(pState, OkHttpMapTileDownloader.t);
    }

    /**
     * busy is set by markBusy() before each overlay draw and cleared in i() when a tile returns
     * null.
     */
    public boolean isIdle() {
        return !busy;
    }

    public void markBusy() {
        busy = true;
    }
}
