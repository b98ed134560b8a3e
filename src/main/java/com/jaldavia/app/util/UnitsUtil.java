/*
 * Stores the app's unit choices as shared static state and converts or formats weather values with
 * them. The setters turn preference keys into enum constants through each enum's fromKey. The
 * public temperatureUnit and distanceUnit fields are read directly by other code, such as
 * WeatherViews.convertTemperature. formatWindSpeed takes its unit as an argument and falls back to
 * converting knots when the field for that unit is null.
 */
package com.jaldavia.app.util;

import androidx.annotation.StringRes;

import com.jaldavia.app.R;
import com.jaldavia.app.model.Forecast;

import java.util.Locale;

/**
 * A simple utility for wind, temperature and distance units.
 */
public class UnitsUtil {
    /**
     * These defaults hold until a setter runs, and every reader sees the change.
     */
    public static Temperature temperatureUnit = Temperature.CELSIUS;
    public static Distance distanceUnit = Distance.METERS;
    /**
     * Null until setWindUnit is called, so getWindUnit can return null before then.
     */
    private static WindUnit windUnit;

    /**
     * Returns null when the unit's field and its knots fallback are both missing; BEAUFORT and
     * KNOTS have no fallback. Example: M_S with windForceMs null and windForceKnots 20 gives 20 ×
     * 0.51444 = 10.29, formatted as "10".
     */
    public static String formatWindSpeed(Forecast forecast, WindUnit windUnit) {
        Float windSpeed = null;

        // The parameter, not the static field of the same name, picks the case; a null argument
        // makes the switch throw NullPointerException.
        switch (windUnit) {
            case BEAUFORT:
                windSpeed = forecast.windForce;
                break;
            case KNOTS:
                windSpeed = forecast.windForceKnots;
                break;
            case KM_H:
                windSpeed = forecast.windForceKmh != null ?
                        forecast.windForceKmh :
                        forecast.windForceKnots != null ? (Float) (forecast.windForceKnots * 1.85f) : null;
                break;
            case M_S:
                windSpeed = forecast.windForceMs != null ?
                        forecast.windForceMs :
                        forecast.windForceKnots != null ? (Float) (forecast.windForceKnots * 0.51444f) : null;
                break;
            case M_H:
                windSpeed = forecast.windForceMph != null ?
                        forecast.windForceMph :
                        forecast.windForceKnots != null ? (Float) (forecast.windForceKnots * 1.150779f) : null;
                break;
        }

        return windSpeed != null ? formatRounded(windSpeed) : null;
    }

    public static WindUnit getWindUnit() {
        return windUnit;
    }

    /**
     * Uses the device's default locale for digits, and %.0f rounds rather than truncates.
     */
    private static String formatRounded(Float f) {
        return String.format(Locale.getDefault(), "%.0f", f);
    }

    public static void setDistanceUnit(String unit) {
        distanceUnit = Distance.fromKey(unit);
    }

    public static void setTemperatureUnit(String unit) {
        temperatureUnit = Temperature.fromKey(unit);
    }

    public static void setWindUnit(String unit) {
        windUnit = WindUnit.fromKey(unit);
    }

    public enum Temperature {
        CELSIUS(1.0, 0.0),
        FAHRENHEIT(1.8, 32.0),
        KELVIN(1.0, 273.15);

        private final double factor;
        private final double offset;

        Temperature(double factor, double offset) {
            this.factor = factor;
            this.offset = offset;
        }

        /**
         * Keys must match exactly in lower case; other strings throw IllegalArgumentException, and
         * a null key throws NullPointerException from the string switch.
         */
        public static Temperature fromKey(String key) {
            switch (key) {
                case "celsius":
                    return CELSIUS;
                case "fahrenheit":
                    return FAHRENHEIT;
                case "kelvin":
                    return KELVIN;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Scales, then adds the offset: 20 becomes 68 for FAHRENHEIT, 293.15 for KELVIN, and stays
         * 20 for CELSIUS.
         */
        public double convert(double temperature) {
            return temperature * factor + offset;
        }
    }

    public enum Distance {
        METERS(R.string.distance_km, 1.0),
        MILES(R.string.distance_miles, 0.621371192237334);

        private double factor;

        private int labelRes;

        Distance(@StringRes int labelRes, double factor) {
            this.labelRes = labelRes;
            this.factor = factor;
        }

        public static Distance fromKey(String key) {
            switch (key) {
                case "metric":
                    return METERS;
                case "imperial":
                    return MILES;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Only multiplies, so 1000 becomes about 621.37 for MILES.
         */
        public double convert(double meters) {
            return meters * factor;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    public enum WindUnit {
        BEAUFORT("beaufort"),
        KNOTS("knots"),
        KM_H("km_h"),
        M_S("m_s"),
        M_H("m_h");

        String key;

        WindUnit(String key) {
            this.key = key;
        }

        /**
         * Matching ignores case, and a null or unknown key falls back to BEAUFORT instead of
         * throwing.
         */
        public static WindUnit fromKey(String key) {
            for (WindUnit windUnit : values()) {
                if (windUnit.key.equalsIgnoreCase(key)) {
                    return windUnit;
                }
            }
            return BEAUFORT;
        }
    }
}
