/*
 * Packs the selected location and the location-selector flag into an arguments Bundle for a new
 * SplashMapFragment, and reads them back into the fragment during its onCreate. The keys written
 * by the setters match those read in injectArguments.
 */
package com.jaldavia.app.splash;

import android.os.Bundle;

import com.jaldavia.app.location.JaldaViaLocation;

public final class SplashMapFragmentBuilder {
    private final Bundle args;

    /**
     * Throws when the fragment has no arguments. An absent key leaves its field at the default, so
     * selectedLocation stays null and showLocationSelector stays true.
     */
    static final void injectArguments(SplashMapFragment target) {
        Bundle args = target.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }

        if (args.containsKey("selectedLocation")) {
            target.selectedLocation = (JaldaViaLocation) args.getParcelable("selectedLocation");
        }
        if (args.containsKey("showLocationSelector")) {
            target.showLocationSelector = args.getBoolean("showLocationSelector");
        }
    }

    public SplashMapFragmentBuilder() {
        args = new Bundle();
    }

    public SplashMapFragment build() {
        SplashMapFragment fragment = new SplashMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SplashMapFragmentBuilder setLocation(JaldaViaLocation selectedLocation) {
        args.putParcelable("selectedLocation", selectedLocation);
        return this;
    }

    public SplashMapFragmentBuilder setShowLocationSelector(boolean showLocationSelector) {
        args.putBoolean("showLocationSelector", showLocationSelector);
        return this;
    }
}
