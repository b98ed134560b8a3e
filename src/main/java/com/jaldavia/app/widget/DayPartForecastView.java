/*
 * Renders one part of a day's forecast: header, background color, temperature, precipitation, sun
 * chance, weather icon and wind. The constructor inflates the layout and injects the child views,
 * and bind then fills them from one Forecast. The header and the background color are both picked
 * by the section's index. The header comes from an array supplied by the caller. The color comes
 * from an integer-array resource named after the day part with a _color suffix, and its id is
 * cached in a map shared by all instances.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.model.Forecast;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.util.WeatherViews;

public class DayPartForecastView extends LinearLayout {

    @InjectView(R.id.wind)
    TextView mWind;

    @InjectView(R.id.header)
    TextView mHeader;

    @InjectView(R.id.rainfall)
    TextView mRainFall;

    @InjectView(R.id.sun_percentage)
    TextView mSunPercentage;

    @InjectView(R.id.temperature)
    TextView mTemperature;

    @InjectView(R.id.weather_icon)
    ImageView mIcon;

    /**
     * Static, so a color-array id resolved by one section is reused by every other
     * DayPartForecastView.
     */
    private static ArrayMap<String, Integer> colorArrayIds = new ArrayMap<>(25);

    private WeatherViews weatherViews;

    public DayPartForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.single_day_part_forecast, this, true);
        ButterKnife.inject(this);

        weatherViews = new WeatherViews(getContext());
    }

    public void bind(Forecast forecast, int index, String dayPart, String[] sectionHeaders) {

        // index must lie within both sectionHeaders and the color array, or array indexing throws.
        mHeader.setText(sectionHeaders[index]);

        Integer colorArrayId = colorArrayIds.get(dayPart);
        if (colorArrayId == null) {
            colorArrayId = getContext().getResources().getIdentifier(
                    dayPart + "_color", "array", getContext().getPackageName());
            // Unlike the header lookup, a missing color array fails at once here, and a 0 id is
            // never cached.
            if (colorArrayId == 0) {
                throw new IllegalStateException();
            } else {
                colorArrayIds.put(dayPart, colorArrayId);
            }
        }

        int[] colors = getContext().getResources().getIntArray(colorArrayId);
        setBackgroundColor(colors[index]);


        mTemperature.setText(getContext().getString(
                R.string.degrees, WeatherViews.convertTemperature(forecast.temperature)));

        // When this check holds, precipitation shows as snow height in cm with a small snow icon.
        // Otherwise it shows as rain in mm, and any icon left from an earlier bind is cleared.
        if (WeatherViews.isOffshoreWind(forecast.getCode(), forecast.temperature)) {
            mRainFall.setText(getContext().getString(R.string.snow_height_cm, forecast.precip));
            mRainFall.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.snow_white_small), null, null, null);
        } else {
            mRainFall.setText(getContext().getString(R.string.rain_mm, forecast.precip));
            mRainFall.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        mSunPercentage.setText(getResources().getString(R.string.probability, forecast.sunPercentage));
        // The text is set before this check. A value of "0" or null hides the field, but INVISIBLE
        // still keeps its space in the layout.
        if ("0".equalsIgnoreCase(forecast.sunPercentage) || forecast.sunPercentage == null) {
            mSunPercentage.setVisibility(INVISIBLE);
        } else {
            mSunPercentage.setVisibility(VISIBLE);
        }

        mIcon.setImageResource(weatherViews.getDrawableId(forecast.getCode(), "weather_white_"));

        // 0 stands for no direction resource; it stays 0 when the direction is null.
        int windDescId = 0;
        if (forecast.windDirection != null) {
            windDescId = WeatherViews.getWindDirectionResId(forecast.windDirection);
        }

        // wind icon
        if (windDescId == R.string.wind_none || (forecast.windForce != null && forecast.windForce == 0)) {
            // This branch is reached when the direction maps to wind_none or the force is exactly
            // 0. A null force falls through to the else branch.
            Drawable noWindDrawable = getResources().getDrawable(R.drawable.no_wind_placeholder);
            mWind.setCompoundDrawablesWithIntrinsicBounds(null, noWindDrawable, null, null);
            mWind.setText(getContext().getString(R.string.no_wind));
        } else {
            String windSpeedText = UnitsUtil.formatWindSpeed(forecast, UnitsUtil.getWindUnit());
            Drawable windArrowDrawable = weatherViews.getWindDrawable(R.color.wind_tint_white, forecast.windDirection, windSpeedText);
            // Square bounds of wind_icon_size are set by hand because setCompoundDrawables, unlike
            // the WithIntrinsicBounds variants, uses the drawable's current bounds.
            int iconHeight = getContext().getResources().getDimensionPixelSize(R.dimen.wind_icon_size);
            if (windArrowDrawable != null) {
                windArrowDrawable.setBounds(0, 0, iconHeight, iconHeight);
            }
            mWind.setCompoundDrawables(null, windArrowDrawable, null, null);
            // With a null direction, the placeholder replaces the arrow set just above, and the
            // text becomes a single space.
            if (forecast.windDirection == null) {
                mWind.setVisibility(VISIBLE);
                mWind.setText(" ");
                mWind.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_wind_placeholder, 0, 0);
            } else if (windDescId != 0) {
                mWind.setVisibility(VISIBLE);
                mWind.setText(windDescId);
            }
        }
    }
}
