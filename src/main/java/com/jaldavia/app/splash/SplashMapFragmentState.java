/*
 * Writes five SplashMapFragment fields into the instance-state bundle and reads them back under
 * the same keys.
 */
package com.jaldavia.app.splash;

import android.os.Bundle;

import com.jaldavia.app.location.JaldaViaLocation;

final class SplashMapFragmentState {
    private SplashMapFragmentState() {
    }

    /**
     * A null bundle leaves the fields untouched. Otherwise all five are overwritten, and a missing
     * key yields null or false, so initialOpen would become false.
     */
    static void restoreState(SplashMapFragment state, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        state.selectedLocation = (JaldaViaLocation) savedInstanceState.getParcelable("selectedLocation");
        state.layerName = savedInstanceState.getString("layerName");
        state.showForecast = savedInstanceState.getBoolean("showForecast");
        state.zoomedToLocation = savedInstanceState.getBoolean("zoomedToLocation");
        state.initialOpen = savedInstanceState.getBoolean("initialOpen");
    }

    /**
     * Called from onSaveInstanceState after super has written its own state.
     */
    static void saveState(SplashMapFragment state, Bundle bundle) {
        bundle.putParcelable("selectedLocation", state.selectedLocation);
        bundle.putString("layerName", state.layerName);
        bundle.putBoolean("showForecast", state.showForecast);
        bundle.putBoolean("zoomedToLocation", state.zoomedToLocation);
        bundle.putBoolean("initialOpen", state.initialOpen);
    }
}
