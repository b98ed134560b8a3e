package com.jaldavia.app.localweather;

import android.content.Context;

import com.jaldavia.app.location.JaldaViaLocation;

/**
 * All contract methods have empty bodies, and the constructor keeps no reference to the context.
 */
class LocalWeatherFragmentContractDelegate implements LocalWeatherFragment.LocalWeatherFragmentContract {

  public LocalWeatherFragmentContractDelegate(Context context) {

  }

  @Override
  public void openLocationDetail(JaldaViaLocation location) {

  }

  @Override
  public void showLocationOnMap(JaldaViaLocation location) {

  }
}
