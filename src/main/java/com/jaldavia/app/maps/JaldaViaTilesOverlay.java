/*
 * Draws map tiles from a JaldaViaTileProvider, first decoding TileDrawable tiles into one reused
 * bitmap and then handing them to the base TilesOverlay. Each draw pass marks the provider busy
 * and draws. When notifyEnabled is set, it then compares the provider's idle state with
 * loadingNotified. It posts a TileLoadingEvent or a TilesLoadedEvent on the default EventBus only
 * when that comparison flips the flag, so repeated passes in the same state post nothing.
 */
package com.jaldavia.app.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.jaldavia.app.maps.events.TileLoadingEvent;
import com.jaldavia.app.maps.events.TilesLoadedEvent;

import de.greenrobot.event.EventBus;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class JaldaViaTilesOverlay extends TilesOverlay {

    private boolean loadingNotified;
    private byte[] tileBuffer;
    private Bitmap tileBitmap;
    private boolean skipDrawing;
    private boolean notifyEnabled;

    /**
     * Creates the overlay without a tile provider.
     */
    protected JaldaViaTilesOverlay() {
        super(null, (ResourceProxy) null);
    }

    @Override
    protected void onTileReadyToDraw(final Canvas pCanvas, final Drawable pTile, final Rect pRect) {
        if (skipDrawing) return;

        if (pTile instanceof TileDrawable) {
            // A 256 by 256 ARGB_8888 bitmap is created only when there is none yet or the current
            // one cannot be written to; otherwise the same bitmap serves every tile.
            if (tileBitmap == null || !tileBitmap.isMutable()) {
                tileBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            }

            TileDrawable drawable = (TileDrawable) pTile;
            // decodeTile gets the scratch bitmap and returns the bitmap to keep, which then
            // becomes the scratch bitmap for the next tile.
            tileBitmap = drawable.decodeTile(tileBitmap, tileBuffer);

            super.onTileReadyToDraw(pCanvas, drawable, pRect);
        } else {
            super.onTileReadyToDraw(pCanvas, pTile, pRect);
        }
    }

    public JaldaViaTileProvider getMeteoProvider() {
        // The cast throws ClassCastException if the overlay was built with any other provider
        // type.
        return (JaldaViaTileProvider) this.mTileProvider;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        // markBusy must run before super.draw: a tile lookup that returns null during the pass
        // clears the flag, so isIdle() afterwards tells whether any tile was missing in this pass.
        getMeteoProvider().markBusy();
        super.draw(canvas, mapView, false);

        if (notifyEnabled) {
            if (loadingNotified && getMeteoProvider().isIdle()) {
                loadingNotified = false;
                EventBus.getDefault().post(new TileLoadingEvent());
            }

            if (!loadingNotified && !getMeteoProvider().isIdle()) {
                loadingNotified = true;
                EventBus.getDefault().post(new TilesLoadedEvent());
            }
        }
    }

    @Override
    public void onDetach(MapView mapView){
        super.onDetach(mapView);

        // Drops the scratch bitmap; the next TileDrawable draw creates a fresh one.
        tileBitmap = null;
    }

}
