/*
 * Creates FlashFragment instances with their options stored in an arguments Bundle.
 * applyArguments, which FlashFragment calls from onCreate, copies those options back into the
 * fragment's fields.
 */
package com.jaldavia.app.flash;

import android.os.Bundle;

import com.jaldavia.app.location.JaldaViaLocation;

public final class FlashFragmentBuilder {
  private final Bundle arguments = new Bundle();

  static final void applyArguments(final FlashFragment target) {
    Bundle bundle = target.getArguments();
    // A fragment created without the builder has no arguments and fails here.
    if (bundle == null) {
      throw new IllegalStateException("No arguments set");
    }
    // Fields are overwritten only for keys that are present, so showLocationSelector otherwise
    // keeps its default of true.
    if (bundle.containsKey("selectedLocation")) {
      target.selectedLocation = ((JaldaViaLocation) bundle.getParcelable("selectedLocation"));
    }
    if (bundle.containsKey("showLocationSelector")) {
      target.showLocationSelector = (boolean) bundle.getBoolean("showLocationSelector");
    }
  }

  public FlashFragment build() {
    FlashFragment fragment = new FlashFragment();
    // The fragment receives this builder's bundle holding the values set so far.
    fragment.setArguments(arguments);
    return fragment;
  }

  public FlashFragmentBuilder setSelectedLocation(
      JaldaViaLocation selectedLocation) {
    arguments.putParcelable("selectedLocation", selectedLocation);
    return this;
  }

  public FlashFragmentBuilder setShowLocationSelector(boolean showLocationSelector) {
    arguments.putBoolean("showLocationSelector", showLocationSelector);
    return this;
  }
}
