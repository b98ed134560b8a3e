/*
 * Binds the six views of a forecast row into a ForecastViewHolder and later clears them. inject
 * looks up each id through the finder and casts the view to the holder field's type, and reset
 * nulls the same six fields.
 */
package com.jaldavia.app.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jaldavia.app.R;
import com.jaldavia.app.widget.ForecastTemperatureView;

public class WeatherViews$ForecastViewHolder$$ViewInjector {
  /**
   * The quoted field name is passed to the finder for its message when a required id is absent
   * from source; a view of the wrong type fails at the cast.
   */
  public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.util.WeatherViews.ForecastViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.weather_icon, "field 'icon'");
    target.icon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.sun_percentage, "field 'sun'");
    target.sun = (TextView) view;
    view = finder.findRequiredView(source, R.id.rain_percentage, "field 'rain'");
    target.rain = (TextView) view;
    view = finder.findRequiredView(source, R.id.wind, "field 'wind'");
    target.wind = (TextView) view;
    view = finder.findRequiredView(source, R.id.temperature, "field 'temperature'");
    target.temperature = (ForecastTemperatureView) view;
  }

  public static void reset(com.jaldavia.app.util.WeatherViews.ForecastViewHolder target) {
    target.title = null;
    target.icon = null;
    target.sun = null;
    target.rain = null;
    target.wind = null;
    target.temperature = null;
  }
}
