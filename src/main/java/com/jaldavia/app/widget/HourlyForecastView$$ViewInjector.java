/*
 * Binds the five child views of an hourly forecast row into a HourlyForecastView: inject looks
 * each one up by id in the given source through the ButterKnife finder and casts it to the field's
 * type, and reset sets the same fields back to null.
 */
package com.jaldavia.app.widget;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class HourlyForecastView$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.widget.HourlyForecastView target, Object source) {
        // The last argument names the field in the error the finder raises when a required id is
        // not found.
        target.mTime = (TextView) finder.findRequiredView(source, R.id.time, "field 'mTime'");
        target.mRainPercentage = (TextView) finder.findRequiredView(source, R.id.rain_percentage, "field 'mRainPercentage'");
        target.mIcon = (ImageView) finder.findRequiredView(source, R.id.weather_icon, "field 'mIcon'");
        target.mTemperature = (TextView) finder.findRequiredView(source, R.id.temperature, "field 'mTemperature'");
        target.mWind = (ImageView) finder.findRequiredView(source, R.id.wind, "field 'mWind'");
    }

    public static void reset(com.jaldavia.app.widget.HourlyForecastView target) {
        target.mTime = null;
        target.mRainPercentage = null;
        target.mIcon = null;
        target.mTemperature = null;
        target.mWind = null;
    }
}
