/*
 * Receives one tile request's outcome and passes it to the overlay while holding tileLock. Calls
 * no longer in pendingCalls, or cancelled, are ignored. After an I/O failure a retry is posted
 * after a random 0.5 to 2 second delay until attempt reaches 5, so a request that keeps failing is
 * sent at most six times.
 */
package com.jaldavia.app.maps;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class TileCallback implements Callback {
    final AnimatedOverlay overlay;
    final int layerIndex;
    final int tileX;
    final int tileY;
    final int attempt;
    final String product;
    final String model;
    final int zoom;

    TileCallback(AnimatedOverlay overlay, int layerIndex, int tileX, int tileY, int attempt, String product, String model, int zoom) {
        this.overlay = overlay;
        this.layerIndex = layerIndex;
        this.tileX = tileX;
        this.tileY = tileY;
        this.attempt = attempt;
        this.product = product;
        this.model = model;
        this.zoom = zoom;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        overlay.tileLock.lock();
        try {
            // Removing the call first means each call is reported at most once. A null result
            // means cancelPending or a new load already cleared it.
            if (overlay.pendingCalls.remove(call) != null &&
                    !call.isCanceled()) {
                overlay.onTileFailed(layerIndex, tileX, tileY, 0, e);

                if (attempt < 5) {
                    // The random delay spreads retries of many tiles out instead of firing them
                    // together.
                    long millis = (long) (500 + Math.random() * 1500);
                    overlay.handler.postDelayed(new RetryTask(this), millis);
                }
            }
        } finally {
            overlay.tileLock.unlock();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        overlay.tileLock.lock();
        try {
            // Unsuccessful HTTP statuses count the tile as failed, but unlike I/O errors they are
            // not retried.
            if (overlay.pendingCalls.remove(call) != null) {
                if (!call.isCanceled()) {
                    if (response.isSuccessful()) {
                        overlay.onTileLoaded(layerIndex, tileX, tileY, response.body().bytes());
                    } else {
                        overlay.onTileFailed(layerIndex, tileX, tileY, response.code(), null);
                    }
                }
            }
        } finally {
            overlay.tileLock.unlock();
            // Closed in finally, so the response is released even when the body was never read.
            response.body().close();
        }
    }
}
