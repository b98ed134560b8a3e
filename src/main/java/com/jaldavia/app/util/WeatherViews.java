/*
 * Builds forecast row views and their icons, and maps wind direction codes to labels and rotated
 * arrow drawables. Two static tables are filled once: direction codes to string resource ids, and
 * those ids to rotation levels. Each instance holds a Context and two caches, so drawable ids and
 * wind drawables are resolved once per key. createView inflates a row and attaches its
 * ForecastViewHolder.
 */
package com.jaldavia.app.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.collection.ArrayMap;
import androidx.core.content.res.ResourcesCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaldavia.app.R;
import com.jaldavia.app.widget.ForecastTemperatureView;
import com.jaldavia.app.widget.TextDrawable;

public class WeatherViews {

    /**
     * Keyed by string resource id; the values are RotateDrawable levels used in getWindDrawable.
     * VAR and STIL have no level.
     */
    private static final ArrayMap<Integer, Integer> windDirectionLevels = new ArrayMap<>(32);
    /**
     * Lookups use the exact, case-sensitive code.
     */
    private static final ArrayMap<String, Integer> windDirectionResIds = new ArrayMap<>(32);

    /**
     * Entries are never removed, so both caches last as long as this instance.
     */
    private final ArrayMap<String, Integer> iconIdCache = new ArrayMap<>(32);
    private final ArrayMap<String, Drawable> drawableCache = new ArrayMap<>(32);
    private final Context context;

    static {
        windDirectionLevels.put(R.string.wind_n, 000);    // N
        windDirectionLevels.put(R.string.wind_nno, 621);  // NNO
        windDirectionLevels.put(R.string.wind_nnw, 9099); // NNW
        windDirectionLevels.put(R.string.wind_no, 1215);  // NO
        windDirectionLevels.put(R.string.wind_nw, 8505);  // NW
        windDirectionLevels.put(R.string.wind_o, 2500);   // O
        windDirectionLevels.put(R.string.wind_ono, 1809); // ONO
        windDirectionLevels.put(R.string.wind_ozo, 3051); // OZO
        windDirectionLevels.put(R.string.wind_w, 7500);   // W
        windDirectionLevels.put(R.string.wind_wnw, 7911); // WNW
        windDirectionLevels.put(R.string.wind_wzw, 6669); // WZW
        windDirectionLevels.put(R.string.wind_z, 5000);   // Z
        windDirectionLevels.put(R.string.wind_zo, 3645);  // ZO
        windDirectionLevels.put(R.string.wind_zw, 6075);  // ZW
        windDirectionLevels.put(R.string.wind_zzo, 4239); // ZZO
        windDirectionLevels.put(R.string.wind_zzw, 5481); // ZZW

        windDirectionResIds.put("N", R.string.wind_n);
        windDirectionResIds.put("NNO", R.string.wind_nno);
        windDirectionResIds.put("NNW", R.string.wind_nnw);
        windDirectionResIds.put("NO", R.string.wind_no);
        windDirectionResIds.put("NW", R.string.wind_nw);
        windDirectionResIds.put("O", R.string.wind_o);
        windDirectionResIds.put("ONO", R.string.wind_ono);
        windDirectionResIds.put("OZO", R.string.wind_ozo);
        windDirectionResIds.put("W", R.string.wind_w);
        windDirectionResIds.put("WNW", R.string.wind_wnw);
        windDirectionResIds.put("WZW", R.string.wind_wzw);
        windDirectionResIds.put("Z", R.string.wind_z);
        windDirectionResIds.put("ZO", R.string.wind_zo);
        windDirectionResIds.put("ZW", R.string.wind_zw);
        windDirectionResIds.put("ZZO", R.string.wind_zzo);
        windDirectionResIds.put("ZZW", R.string.wind_zzw);

        windDirectionResIds.put("VAR", R.string.wind_var);
        windDirectionResIds.put("STIL", R.string.wind_none);
    }

    public WeatherViews(Context context) {
        this.context = context;
    }

    /**
     * Applies the current temperatureUnit and truncates toward zero: "20.6" in FAHRENHEIT is
     * 69.08, returned as 69. Non-numeric text throws NumberFormatException.
     */
    public static int convertTemperature(String temperature) {
        double converted = UnitsUtil.temperatureUnit.convert(Double.parseDouble(temperature));
        return (int) converted;
    }

    /**
     * An unmapped code comes back raw with a leading "!", so "XYZ" gives "!XYZ".
     */
    public static String getWindDirectionLabel(Context context, String windDirection) {
        Integer resId = windDirectionResIds.get(windDirection);
        return (resId != null) ? context.getString(resId) : "!" + windDirection;
    }

    /**
     * An unmapped code is logged and reported to Crashlytics as a non-fatal exception, and 0 is
     * returned, so callers must treat 0 as no resource.
     */
    public static int getWindDirectionResId(String windDirection) {
        Integer resId = windDirectionResIds.get(windDirection);

        if (resId == null) {
            Log.e("WeatherViews", "No mapping for wind direction " + windDirection);
            FirebaseCrashlytics.getInstance().log("No mapping for wind direction " + windDirection);
            FirebaseCrashlytics.getInstance().recordException(new Exception("No mapping for wind direction"));
            return 0;
        }

        return resId;
    }

    /**
     * A negative force counts as offshore whatever the direction, and unparsable force text is
     * ignored. Otherwise a direction starting with "P" or "O" counts, so "ONO" with "4" is true
     * and "N" with "4" is false.
     */
    public static boolean isOffshoreWind(String windDirection, String windForce) {
        if (windForce != null && windForce.length() > 0) {
            if (windForce.charAt(0) == '-') {
                return true;
            }

            try {
                if (Double.parseDouble(windForce) < 0) {
                    return true;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return windDirection != null && (windDirection.startsWith("P") || windDirection.startsWith("O"));
    }

    /**
     * The view is not attached to parent. The holder goes in the view tag so callers can get the
     * bound views back with getTag().
     */
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.forecast_weather,
                parent, false);

        ForecastViewHolder holder = new ForecastViewHolder();
        view.setTag(holder);
        ButterKnife.inject(holder, view);

        return view;
    }

    public int getWeatherIconId(String iconName) {
        return getDrawableId(iconName, "weather_");
    }

    /**
     * Caches the result even when getIdentifier returns 0, so a missing name is looked up only
     * once; "Sunny" with "weather_" resolves weather_sunny.
     */
    public int getDrawableId(String iconName, String prefix) {
        Integer iconId = iconIdCache.get(prefix + iconName.toLowerCase());
        if (iconId == null) {
            iconId = context.getResources().getIdentifier(
                    prefix + iconName.toLowerCase(), "drawable",
                    context.getPackageName());
            iconIdCache.put(prefix + iconName.toLowerCase(), iconId);
        }
        return iconId;
    }

    /**
     * Returns null when the direction is unmapped and the force is not "0": "XYZ" with "3" gives
     * null, while "XYZ" with "0" gives the variable-wind drawable.
     */
    public Drawable getWindDrawable(@ColorRes int color, String windDirection, String windForce) {
        // Check the presence of params
        if (windDirection != null && windForce != null) {
            // Check the cache
            String key = windDirection + windForce;
            Drawable drawable = drawableCache.get(key);

            int directionResId;

            if (windDirectionResIds.get(windDirection) != null) {
                directionResId = windDirectionResIds.get(windDirection);
            } else {
                directionResId = 0;
            }

            // A force of "0" overrides any direction, including STIL.
            if (windForce.equals("0")) {
                directionResId = R.string.wind_var;
            }
            if (drawable == null && directionResId != 0) {

                if (directionResId == R.string.wind_var) {
                    drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.wind_var, null);
                } else {
                    // Cache miss: create the drawable
                    RotateDrawable arrow = (RotateDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.wind_direction, null).mutate();
                    Integer level = windDirectionLevels.get(directionResId);
                    if (level != null) {
                        arrow.setLevel(level);
                    } else {
                        arrow.setLevel(0);
                    }

                    // The arrow is layer 0, which the level restore below relies on.
                    TextDrawable force = new TextDrawable(context, windForce, color);

                    drawable = new LayerDrawable(new Drawable[]{arrow, force});
                }

                drawableCache.put(key, drawable);
            }
            if (drawable != null) {
                // Make sure the level is the same after mutating
                int level = 0;
                if (drawable instanceof LayerDrawable) {
                    level = ((LayerDrawable) drawable).getDrawable(0).getLevel();
                }
                drawable = drawable.mutate();
                if (drawable instanceof LayerDrawable) {
                    ((LayerDrawable) drawable).getDrawable(0).setLevel(level);
                }

                drawable.setColorFilter(context.getResources().getColor(color),
                        PorterDuff.Mode.SRC_IN);
            }

            return drawable;
        }
        // Reached only when an argument is null; the placeholder is not cached.
        Log.e("WeatherViews", "windDirection = " + windDirection + " windForce = " + windForce);
        return context.getResources().getDrawable(R.drawable.no_wind_placeholder);
    }

    public static class ForecastViewHolder {
        @InjectView(R.id.header)
        public TextView title;
        @InjectView(R.id.weather_icon)
        public ImageView icon;
        @InjectView(R.id.sun_percentage)
        public TextView sun;
        @InjectView(R.id.rain_percentage)
        public TextView rain;
        @InjectView(R.id.wind)
        public TextView wind;
        @InjectView(R.id.temperature)
        public ForecastTemperatureView temperature;
    }
}
