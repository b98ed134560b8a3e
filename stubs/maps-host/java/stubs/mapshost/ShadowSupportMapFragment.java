// Stand-in for the Google Maps renderer on the Robolectric host: SupportMapFragment shows a plain view and hands out a MapsHost map.
package stubs.mapshost;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow (robolectric.properties: shadows, instrumentedPackages): one MapsHost per
 * fragment, delivered to every getMapAsync callback on the main looper.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private MapsHost host;

    private MapsHost host() {
        if (host == null) {
            host = new MapsHost();
        }
        return host;
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host().view = new FrameLayout(inflater.getContext());
        return host.view;
    }

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        final MapsHost map = host();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map.map());
            }
        });
    }
}
