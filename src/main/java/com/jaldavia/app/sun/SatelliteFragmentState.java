package com.jaldavia.app.sun;

import android.os.Bundle;

import com.jaldavia.app.location.JaldaViaLocation;

/**
 * captures the fragments state to a bundle (or restores the fragments state from a bundle)
 */
final class SatelliteFragmentState {
	private SatelliteFragmentState() {
	}

	static void restoreState(SatelliteFragment fragment, Bundle bundle) {
		// A null bundle means a fresh start, so the field defaults stay.
		if (bundle == null) {
			return;
		}
		fragment.selectedLocation = (JaldaViaLocation) bundle.getParcelable("selectedLocation");
		fragment.layerName = bundle.getString("layer");
	}

	static void saveState(SatelliteFragment fragment, Bundle bundle) {

		// These keys must match the ones read in restoreState.
		bundle.putParcelable("selectedLocation", fragment.selectedLocation);
		bundle.putString("layer", fragment.layerName);
	}
}
