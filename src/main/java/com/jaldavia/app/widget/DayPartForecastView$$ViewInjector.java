/*
 * Binds the six child views of a DayPartForecastView: five TextViews for wind, header, rainfall,
 * sun percentage and temperature, and one ImageView for the weather icon. inject finds each
 * required view by id through the ButterKnife finder and casts it into its field; reset sets all
 * six fields back to null.
 */
package com.jaldavia.app.widget;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class DayPartForecastView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.widget.DayPartForecastView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wind, "field 'mWind'");
    target.mWind = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.rainfall, "field 'mRainFall'");
    target.mRainFall = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.sun_percentage, "field 'mSunPercentage'");
    target.mSunPercentage = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.temperature, "field 'mTemperature'");
    target.mTemperature = (android.widget.TextView) view;
    // Unlike the other five views, the view with id weather_icon must be an ImageView, or this
    // cast throws.
    view = finder.findRequiredView(source, R.id.weather_icon, "field 'mIcon'");
    target.mIcon = (android.widget.ImageView) view;
  }

  public static void reset(com.jaldavia.app.widget.DayPartForecastView target) {
    target.mWind = null;
    target.mHeader = null;
    target.mRainFall = null;
    target.mSunPercentage = null;
    target.mTemperature = null;
    target.mIcon = null;
  }
}
