/*
 * Shows a minimum and a maximum temperature from an inflated layout. The constructor inflates the
 * layout and injects both TextViews. setTemperatures then passes each string through the
 * temperature conversion and formats it with the degrees string resource.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.util.FontUtil;
import com.jaldavia.app.util.WeatherViews;

public class ForecastTemperatureView extends LinearLayout {

    @InjectView(R.id.min_degrees)
    TextView mMinDegrees;

    @InjectView(R.id.max_degrees)
    TextView mMaxDegrees;

    public ForecastTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.forecast_temperature, this, true);
        ButterKnife.inject(this);

        // The default font is applied by hand only below API 16, and never in the layout editor.
        if (Build.VERSION.SDK_INT < 16 && !isInEditMode()) {
            FontUtil.applyDefaultFont(mMinDegrees);
            FontUtil.applyDefaultFont(mMaxDegrees);
        }
    }

    /**
     * Depends on the constructor having injected both views; both values go through the same
     * conversion and format.
     */
    public void setTemperatures(String min, String max) {
        mMinDegrees.setText(getContext().getString(R.string.degrees, WeatherViews.convertTemperature(min)));
        mMaxDegrees.setText(getContext().getString(R.string.degrees, WeatherViews.convertTemperature(max)));
    }
}
