/*
 * Re-sends the tile request a TileCallback describes with attempt raised by one, run later from
 * the overlay's handler.
 */
package com.jaldavia.app.maps;

class RetryTask implements Runnable {
    final TileCallback callback;

    RetryTask(TileCallback tileCallback) {
        callback = tileCallback;
    }

    @Override
    public void run() {
        TileCallback cb = callback;
        cb.overlay.fetchTile(cb.product, cb.model, cb.attempt + 1, cb.layerIndex, cb.tileX, cb.tileY, cb.zoom);
    }
}
