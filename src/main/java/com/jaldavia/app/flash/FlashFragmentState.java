/*
 * Saves and restores FlashFragment's toggle flags, layer key and selected location in the
 * instance-state bundle, using keys shared by both methods.
 */
package com.jaldavia.app.flash;

import android.os.Bundle;

final class FlashFragmentState {
	private FlashFragmentState() {}

	static void restoreState(FlashFragment fragment, Bundle inState) {
		// inState is null on first creation, which leaves the fields as the arguments set them.
		if (inState == null) return;

		// Missing keys read as false or null.
		fragment.showRadar = inState.getBoolean("showRadar");
		fragment.showClouds = inState.getBoolean("showClouds");
		fragment.layer = inState.getString("layer");
		fragment.selectedLocation = inState.getParcelable("selectedLocation");
	}

	static void saveState(FlashFragment fragment, Bundle outState) {
		outState.putBoolean("showRadar", fragment.showRadar);
		outState.putBoolean("showClouds", fragment.showClouds);
		outState.putString("layer", fragment.layer);
		outState.putParcelable("selectedLocation", fragment.selectedLocation);
	}

}
