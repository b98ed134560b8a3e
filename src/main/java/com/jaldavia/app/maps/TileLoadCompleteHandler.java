package com.jaldavia.app.maps;

import android.os.Handler;
import android.os.Message;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

import org.osmdroid.views.MapView;

/**
 * Keeps the map view weakly so pending messages do not keep it alive; messages after the view is
 * collected do nothing.
 */
public class TileLoadCompleteHandler extends Handler {
    private WeakReference<MapView> mapView;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        MapView mapView = this.mapView.get();

        if (mapView != null && !mapView.isAnimating()) {
            // Skipped while a scroll or fling animation is still running.
            if (mapView.getScroller().isFinished()) {
                ViewCompat.postInvalidateOnAnimation(mapView);
            }
        }
    }
}
