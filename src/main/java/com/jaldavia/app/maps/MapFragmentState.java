/*
 * Copies the map center, zoom level and current location between a MapFragment and its saved-state
 * Bundle; save and restore must use the same three keys.
 */
package com.jaldavia.app.maps;

import android.os.Bundle;

import com.jaldavia.app.location.JaldaViaLocation;

import org.osmdroid.util.GeoPoint;

/**
 * Saves and restores the state of a MapFragment.
 */
final class MapFragmentState {

	private MapFragmentState() {

	}

	static void restoreState(MapFragment dst, Bundle savedInstanceState) {
		// Without a Bundle the fragment keeps its defaults; a Bundle lacking "mapZoom" would yield
		// zoom 0.
		if (savedInstanceState == null) {
			return;
		}

		// position restored in onCreate(..)
		dst.mapCenter = (GeoPoint) savedInstanceState.getSerializable("mapCenter");
		dst.zoomLevel = savedInstanceState.getInt("mapZoom");
		dst.currentLocation = (JaldaViaLocation) savedInstanceState.getParcelable("currentLocation");
	}

	static void saveState(MapFragment src, Bundle outState) {
		outState.putSerializable("mapCenter", src.mapCenter);
		outState.putInt("mapZoom", src.zoomLevel);
		outState.putParcelable("currentLocation", src.currentLocation);
	}
}
