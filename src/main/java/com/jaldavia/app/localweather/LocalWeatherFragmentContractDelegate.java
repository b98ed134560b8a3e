package com.jaldavia.app.localweather;

import android.content.Context;
import android.content.Intent;

import com.jaldavia.app.flash.FlashActivity;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.splash.SplashActivity;

/**
 * Opens the maps for a place from the context it is built with: the lightning map, and the rain
 * radar map with the graph drawer.
 */
class LocalWeatherFragmentContractDelegate implements LocalWeatherFragment.LocalWeatherFragmentContract {

  private final Context context;

  public LocalWeatherFragmentContractDelegate(Context context) {
    this.context = context;
  }

  @Override
  public void openSplashMap(JaldaViaLocation location) {
    context.startActivity(new Intent(context, SplashActivity.class).putExtra("location", location));
  }

  @Override
  public void openFlashMap(JaldaViaLocation location) {
    context.startActivity(new Intent(context, FlashActivity.class).putExtra("location", location));
  }
}
