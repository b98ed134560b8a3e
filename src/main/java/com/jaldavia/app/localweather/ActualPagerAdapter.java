/*
 * Supplies up to two ViewPager pages for one location: current observations and, when astro data
 * exists, sun and moon times. The constructor fixes the page list from LocationData;
 * instantiateItem maps each position's page type to a builder that inflates once, keeps a holder
 * in the view's tag and refills every field from locationData on each call; destroyItem drops the
 * cached view so the next instantiation inflates again.
 */
package com.jaldavia.app.localweather;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.model.Astro;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.util.WeatherViews;
import com.jaldavia.app.widget.SunDialView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ActualPagerAdapter extends PagerAdapter {
    /**
     * Page type 0 is the observation page and 1 the astro page; both lists hold the same order.
     */
    private static final List<Integer> pagesWithSplash = Arrays.asList(new Integer[]{0, 1});
    private static final List<Integer> pagesDefault = Arrays.asList(new Integer[]{0, 1});
    private final Context context;
    private LayoutInflater inflater;
    private WeatherViews weatherViews;
    private LocationData locationData;
    private int windIconSize;
    /**
     * Copied into an ArrayList because Arrays.asList is fixed size and the constructor may remove
     * the astro type.
     */
    private List<Integer> pageTypes;
    /**
     * One cached view per page type; null means not yet inflated or already destroyed.
     */
    private View actualView;
    private View astroView;

    public ActualPagerAdapter(Context context, LocationData locationData) {
        this.inflater = LayoutInflater.from(context);
        this.weatherViews = new WeatherViews(context);
        this.locationData = locationData;
        this.context = context;

        // Converts 55 dp to pixels and rounds by adding 0.5 before truncation: at density 1.5 that
        // is 82.5 plus 0.5, giving 83.
        windIconSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()) + 0.5F);

        if(this.locationData.hasSplashWarning()) {
            pageTypes = new ArrayList<>(pagesWithSplash);
        } else {
            pageTypes = new ArrayList<>(pagesDefault);
        }

        if (this.locationData.astro == null) {
            // Passing an Integer object removes the element equal to 1 rather than the element at
            // index 1; the count then drops to 1 and only the observation page remains.
            pageTypes.remove(new Integer(1));
        }
    }

    /**
     * Inflating only when actualView is null keeps one view for this page, while every call still
     * rewrites all texts and icons so a reused view shows current data.
     */
    private View createActualView(ViewGroup container) {
        if (actualView == null) {
            actualView = inflater.inflate(R.layout.page_actual_weather, container, false);
            ActualViewHolder holder = new ActualViewHolder();
            ButterKnife.inject(holder, actualView);
            actualView.setTag(holder);
        }

        ActualViewHolder vh = (ActualViewHolder) actualView.getTag();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(locationData.obs.parseDate());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        String[] months = context.getResources().getStringArray(R.array.months);
        // Calendar.MONTH is zero based, so January indexes months[0] and the array needs twelve
        // entries.
        vh.dateTime.setText(context.getString(R.string.actual_title, calendar.get(Calendar.DAY_OF_MONTH), months[calendar.get(Calendar.MONTH)], timeFormat.format(calendar.getTime())));

        // The sight value is divided by 1000 before the distance unit conversion and the result is
        // truncated to int.
        int sight = (int) UnitsUtil.distanceUnit.convert(locationData.obs.sight / 1000);

        String humidity = context.getString(R.string.actual_subtitle, locationData.obs.humidity, sight,
            context.getString(UnitsUtil.distanceUnit.getLabelRes()));
        // Air pressure is rounded to a whole number and appended to the same text as humidity and
        // sight.
        humidity += context.getString(R.string.airpressure, Math.round(locationData.obs.airPressure));

        vh.details.setText(humidity);
        vh.icon.setImageResource(weatherViews.getDrawableId(locationData.obs.getCode(), "weather_white_"));

        String windSpeed = UnitsUtil.formatWindSpeed(locationData.obs, UnitsUtil.getWindUnit());
        Drawable drawable = weatherViews.getWindDrawable(R.color.wind_tint_white, locationData.obs.windDirection, windSpeed);
        // getWindDrawable may return null; bounds are only set on a real drawable, and
        // setImageDrawable(null) then clears the icon.
        if (drawable != null) {
            drawable.setBounds(0, 0, windIconSize, windIconSize);
        }
        vh.windDirection.setImageDrawable(drawable);

        // The direction label is written first so the calm case below can overwrite it with the
        // wind_var text.
        vh.wind.setText(WeatherViews.getWindDirectionLabel(context, locationData.obs.windDirection));
        vh.degrees.setText(context.getString(R.string.degrees, WeatherViews.convertTemperature(locationData.obs.temperature)));

        // windforce 0 betekent windstil
        if (locationData.obs.windForce.equals(0f)) {
            vh.wind.setText(context.getString(R.string.wind_var));
        }

        return actualView;
    }

    /**
     * Reuses one inflated view like createActualView. It reads locationData.astro without a null
     * check, which holds because the constructor removes this page when astro is null.
     */
    private View createAstroView(ViewGroup container) {
        if (astroView == null) {
            astroView = inflater.inflate(R.layout.page_actual_weather_astro, container, false);
            AstroViewHolder holder = new AstroViewHolder();
            ButterKnife.inject(holder, astroView);
            astroView.setTag(holder);
        }

        AstroViewHolder vh = (AstroViewHolder) astroView.getTag();

        // Uses the default time zone, the same one MoonPhaseTimestamp parses in, so the shown
        // hours match the parsed strings.
        SimpleDateFormat dateTime = new SimpleDateFormat("HH:mm");

        if (hasMoonPhases()) {
            List<MoonPhaseTimestamp> moonPhases = new ArrayList<>(4);
            moonPhases.add(new MoonPhaseTimestamp(R.drawable.ic_moon_nm, locationData.astro.moonPhase.newMoon));
            moonPhases.add(new MoonPhaseTimestamp(R.drawable.ic_moon_fq, locationData.astro.moonPhase.firstQuarter));
            moonPhases.add(new MoonPhaseTimestamp(R.drawable.ic_moon_full, locationData.astro.moonPhase.fullMoon));
            moonPhases.add(new MoonPhaseTimestamp(R.drawable.ic_moon_lq, locationData.astro.moonPhase.lastQuarter));
            // Sorting by date puts the earliest phase into phase1: with a full moon on the 3rd and
            // a new moon on the 18th, the full moon comes first.
            Collections.sort(moonPhases);

            TextView[] textViews = {vh.phase1, vh.phase2, vh.phase3, vh.phase4};

            String[] months = context.getResources().getStringArray(R.array.months_short);

            Calendar calendar = Calendar.getInstance();

            for (int i = 0; i< moonPhases.size(); i++) {
                MoonPhaseTimestamp timestamp = moonPhases.get(i);

                calendar.setTime(timestamp.timestamp);

                textViews[i].setCompoundDrawablesWithIntrinsicBounds(timestamp.iconRes, 0, 0, 0);
                textViews[i].setText(context.getString(R.string.moon_phase_date_time, calendar.get(Calendar.DAY_OF_MONTH), months[calendar.get(Calendar.MONTH)],  dateTime.format(timestamp.timestamp)));
            }
        }

        // The dial needs both times; with either missing it is hidden, and INVISIBLE keeps its
        // space in the layout.
        if (locationData.astro.sunrise != null && locationData.astro.sunset != null) {
            vh.dial.setLabels(dateTime.format(locationData.astro.sunrise), dateTime.format(locationData.astro.sunset));
            // The angle is computed for the current moment, so the dial moves each time the page
            // is refilled.
            vh.dial.setAngle(locationData.astro.getAngle(new Date()));
        } else {
            vh.dial.setVisibility(View.INVISIBLE);
        }

        if (locationData.astro.dayLength != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A negative difference picks the shorter text and passes the negated value, so -2 is
            // shown as 2.
            if (locationData.astro.dayLengthDiff < 0) {
                vh.dayLength.setText(context.getString(R.string.astro_day_length_shorter, locationData.astro.dayLength, -locationData.astro.dayLengthDiff));
            } else {
                vh.dayLength.setText(context.getString(R.string.astro_day_length_longer, locationData.astro.dayLength, locationData.astro.dayLengthDiff));
            }
        }

        return astroView;
    }

    /**
     * All four phase strings must be present, since each one is handed to MoonPhaseTimestamp for
     * parsing.
     */
    private boolean hasMoonPhases() {
        Astro.MoonPhase moonPhases = locationData.astro.moonPhase;
        return moonPhases != null && moonPhases.firstQuarter != null && moonPhases.fullMoon != null && moonPhases.newMoon != null && moonPhases.lastQuarter != null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Cases are page positions; with both pages present a position equals its page type.
        // Nulling the cache forces a fresh inflate on the next instantiateItem.
        switch (position){
            case 0:
                container.removeView(actualView);
                actualView = null;
                break;
            case 1:
                container.removeView(astroView);
                astroView = null;
                break;
        }
    }

    @Override
    public int getCount() {
        return pageTypes.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        switch (pageTypes.get(position)) {
            case 0:
                view = createActualView(container);
                break;
            case 1:
                view = createAstroView(container);
                break;
            default:
                throw new IllegalArgumentException();
        }
        container.addView(view);
        return  view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    static class ActualViewHolder {
        @InjectView(R.id.obs_date_time)
        public TextView dateTime;
        @InjectView(R.id.obs_humidity_sight)
        public TextView details;
        @InjectView(R.id.icon)
        public ImageView icon;
        @InjectView(R.id.windDirection)
        public ImageView windDirection;
        @InjectView(R.id.wind)
        public TextView wind;
        @InjectView(R.id.degrees)
        public TextView degrees;
    }

    static class AstroViewHolder {
        @InjectView(R.id.sun_dial)
        public SunDialView dial;
        @InjectView(R.id.moon_phase_1)
        public TextView phase1;
        @InjectView(R.id.moon_phase_2)
        public TextView phase2;
        @InjectView(R.id.moon_phase_3)
        public TextView phase3;
        @InjectView(R.id.moon_phase_4)
        public TextView phase4;
        @InjectView(R.id.day_length)
        public TextView dayLength;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm" string in the default time zone; an unparseable string throws a
     * RuntimeException wrapping the ParseException, so one bad phase string stops the astro page
     * from being built. compareTo orders by the parsed date.
     */
    static class MoonPhaseTimestamp implements Comparable<MoonPhaseTimestamp> {
        public Date timestamp;
        public int iconRes;

        public MoonPhaseTimestamp(int iconRes, String timestamp) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            this.iconRes = iconRes;
            try {
                this.timestamp = dateFormat.parse(timestamp);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int compareTo(MoonPhaseTimestamp another) {
            return timestamp.compareTo(another.timestamp);
        }
    }
}
