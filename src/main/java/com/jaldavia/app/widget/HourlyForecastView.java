/*
 * Shows one hour of a forecast as a row of time, rain amount, weather icon, temperature and wind.
 * The constructor inflates the row layout into itself and binds the child views, and every setter
 * relies on that having run. setForecast fills all the views from a Forecast, using WeatherViews
 * for the icon and wind drawable and UnitsUtil for the wind speed text. A tint color given to
 * setIconTintColor only reaches the rain icon on the next setForecast call.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.model.Forecast;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.util.WeatherViews;

import java.text.SimpleDateFormat;

public class HourlyForecastView extends LinearLayout {

    @InjectView(R.id.time)
    TextView mTime;
    @InjectView(R.id.rain_percentage)
    TextView mRainPercentage;
    @InjectView(R.id.weather_icon)
    ImageView mIcon;
    @InjectView(R.id.wind)
    ImageView mWind;
    @InjectView(R.id.temperature)
    TextView mTemperature;

    private WeatherViews weatherViews;
    private Integer iconTintColor;

    public HourlyForecastView(Context context) {
        super(context);
        initView();
    }

    /**
     * 24-hour clock, for example 14:05, with one formatter per view.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.hourly_forecast_single, this, true);
        ButterKnife.inject(this);

        weatherViews = new WeatherViews(getContext());
    }

    /**
     * Non-numeric probability text counts as 0, so it hides the rain label instead of throwing.
     */
    private int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setForecast(Forecast forecast) {
        mTime.setText(timeFormat.format(forecast.parseDate()));
        // Rain is shown only from a probability of 30 up: "45" shows it, while "20" or unparsable
        // text hides it.
        if (forecast.precipProbability != null && parseIntOrZero(forecast.precipProbability) >= 30) {
            mRainPercentage.setVisibility(VISIBLE);
            // Amounts below 1 use the one-decimal format string and larger amounts the rounded
            // one, so 0.4 and 2.7 are formatted differently.
            if (forecast.precip < 1) {
                mRainPercentage.setText(getContext().getString(R.string.float_1_decimal, forecast.precip));
            } else {
                mRainPercentage.setText(getContext().getString(R.string.float_rounded, forecast.precip));
            }
        } else {
            // Show nothing but still take up the original amount of space
            mRainPercentage.setVisibility(INVISIBLE);
        }
        // Tints the left compound drawable of the rain label, and does so even while the label is
        // invisible.
        if (iconTintColor != null) {
            DrawableCompat.setTint(mRainPercentage.getCompoundDrawables()[0], iconTintColor);
        }

        mIcon.setImageResource(weatherViews.getWeatherIconId(forecast.getCode()));

        // A null temperature clears the text rather than leaving the previous value.
        mTemperature.setText(forecast.temperature != null ? getContext().getString(R.string.degrees, WeatherViews.convertTemperature(forecast.temperature)) : null);
        String windSpeed = UnitsUtil.formatWindSpeed(forecast, UnitsUtil.getWindUnit());
        mWind.setImageDrawable(weatherViews.getWindDrawable(R.color.hourly_text_color, forecast.windDirection, windSpeed));
    }

    public void setIconTintColor(Integer color) {
        iconTintColor = color;
    }

    public void setShowWind(boolean showWind) {
        mWind.setVisibility(showWind ? VISIBLE : GONE);
    }

    public void setTextColor(int textColor) {
        mTime.setTextColor(textColor);
        mRainPercentage.setTextColor(textColor);
        mTemperature.setTextColor(textColor);
    }

    public void setTime(@StringRes int time) {
        mTime.setText(time);
    }
}
