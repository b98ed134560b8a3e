/*
 * Lays out four DayPartForecastView sections from an inflated layout and fills them from a list of
 * forecasts. The constructor inflates the layout and injects the section fields. It picks vertical
 * orientation when the is_landscape resource is true and horizontal otherwise. Only then does it
 * gather the sections into an array, because the fields are null before injection. setForecast
 * resolves a string-array resource named after the first forecast's day part, caching its id per
 * day part, and passes those headers and each forecast's index to the matching section.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.model.Forecast;

import java.util.List;

public class DayForecastView extends LinearLayout {

    @InjectView(R.id.section1)
    DayPartForecastView mSection1;

    @InjectView(R.id.section2)
    DayPartForecastView mSection2;

    @InjectView(R.id.section3)
    DayPartForecastView mSection3;

    @InjectView(R.id.section4)
    DayPartForecastView mSection4;

    /**
     * Maps a day-part name to its string-array resource id, so getIdentifier runs once per name
     * for this view.
     */
    private ArrayMap<String, Integer> dayPartArrayIds = new ArrayMap<>(10);

    private DayPartForecastView[] sections;

    private List<Forecast> forecasts;

    public DayForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.day_forecast, this, true);
        ButterKnife.inject(this);

        if (context.getResources().getBoolean(R.bool.is_landscape)) {
            setOrientation(VERTICAL);
        } else {
            setOrientation(HORIZONTAL);
        }
        sections = new DayPartForecastView[] { mSection1, mSection2, mSection3, mSection4 };
    }

    public void setForecast(List<Forecast> forecastArray) {
        // The list must not be empty, because its first element supplies the day part for every
        // section.
        String dayPart = forecastArray.get(0).dayPart;
        Integer arrayId = dayPartArrayIds.get(dayPart);
        if (arrayId == null) {
            // A 0 result from getIdentifier is cached in the same way as a found id.
            arrayId = getContext().getResources().getIdentifier(dayPart, "array", getContext().getPackageName());
            dayPartArrayIds.put(dayPart, arrayId);
        }

        String[] sectionHeaders = getContext().getResources().getStringArray(arrayId);

        forecasts = forecastArray;

        // Both bounds apply: forecasts beyond the fourth are ignored, and with two forecasts,
        // sections three and four keep whatever they showed before.
        for (int i = 0; i < forecastArray.size() && i < sections.length; i++) {
            Forecast forecast = forecastArray.get(i);
            sections[i].bind(forecast, i, dayPart, sectionHeaders);
        }
    }
}
