/*
 * Collects a fragment's start-up values into one Bundle under fixed string keys and later copies
 * them back onto the fragment's fields. The constructor stores the required target zone, and the
 * chained setters add optional values. build() attaches the Bundle to a new LocalWeatherFragment,
 * and injectArguments then reads it onto that fragment. injectArguments fails when there is no
 * Bundle or no target zone.
 */
package com.jaldavia.app.localweather;

import android.os.Bundle;

import com.jaldavia.app.ads.Ads;

//CHECKSTYLE:OFF
public final class LocalWeatherFragmentBuilder {
  private final Bundle arguments = new Bundle();

  public LocalWeatherFragmentBuilder(Ads.TargetZone targetZone) {
    arguments.putSerializable("targetZone", targetZone);
  }

  public LocalWeatherFragmentBuilder setAtfZone(int i) {
    arguments.putInt("atfZone", i);
    return this;
  }

  public LocalWeatherFragmentBuilder setBtfZone(int i) {
    arguments.putInt("btfZone", i);
    return this;
  }

  /**
   * bool must not be null: putBoolean takes a primitive, so a null is unboxed and throws
   * NullPointerException.
   */
  public LocalWeatherFragmentBuilder setFavorite(Boolean bool) {
    arguments.putBoolean("favorite", bool);
    return this;
  }

  public LocalWeatherFragmentBuilder setGeoId(String str) {
    arguments.putString("geoId", str);
    return this;
  }

  public LocalWeatherFragmentBuilder setShowSplashFlash(boolean z) {
    arguments.putBoolean("showSplashFlash", z);
    return this;
  }

  public LocalWeatherFragment build() {
    LocalWeatherFragment localWeatherFragment = new LocalWeatherFragment();
    localWeatherFragment.setArguments(arguments);
    return localWeatherFragment;
  }

  static final void injectArguments(LocalWeatherFragment localWeatherFragment) {
    Bundle bundle = localWeatherFragment.getArguments();
    if (bundle == null) {
      throw new IllegalStateException("No arguments set");
    }
    // Each optional key is copied only when present, so a fragment built without that setter keeps
    // its field's own default; the keys land in differently named fields, for example "atfZone"
    // goes to itemLayoutRes.
    if (bundle.containsKey("atfZone")) {
      localWeatherFragment.itemLayoutRes = bundle.getInt("atfZone");
    }
    if (bundle.containsKey("btfZone")) {
      localWeatherFragment.headerLayoutRes = bundle.getInt("btfZone");
    }
    if (bundle.containsKey("favorite")) {
      localWeatherFragment.favoriteAllowed = bundle.getBoolean("favorite");
    }
    if (bundle.containsKey("geoId")) {
      localWeatherFragment.locationId = bundle.getString("geoId");
    }
    if (bundle.containsKey("showSplashFlash")) {
      localWeatherFragment.showAds = bundle.getBoolean("showSplashFlash");
    }
    // The target zone is checked last, so when it is missing the optional fields are already
    // assigned before the exception is thrown.
    if (bundle.containsKey("targetZone")) {
      localWeatherFragment.adTargetZone = (Ads.TargetZone) bundle.getSerializable("targetZone");
      return;
    }
    throw new IllegalStateException("required argument targetZone is not set");
  }
}
//CHECKSTYLE:ON
