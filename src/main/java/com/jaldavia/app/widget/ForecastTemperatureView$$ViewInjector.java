/*
 * Binds the minimum and maximum temperature TextViews of a ForecastTemperatureView by resource id
 * through the ButterKnife finder, and reset sets both fields back to null.
 */
package com.jaldavia.app.widget;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class ForecastTemperatureView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.widget.ForecastTemperatureView target, Object source) {
    View view;
    // Both lookups are required, so a layout lacking either id fails during inject.
    view = finder.findRequiredView(source, R.id.min_degrees, "field 'mMinDegrees'");
    target.mMinDegrees = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.max_degrees, "field 'mMaxDegrees'");
    target.mMaxDegrees = (android.widget.TextView) view;
  }

  public static void reset(com.jaldavia.app.widget.ForecastTemperatureView target) {
    target.mMinDegrees = null;
    target.mMaxDegrees = null;
  }
}
