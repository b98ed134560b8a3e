/*
 * Everything returned for one location: warnings, forecasts per day part, day and hour, geo and
 * astro data, and the current observation, which reuses the Forecast type.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.littlerobots.squadleader.Keep;

@Keep
public class LocationData {

    /**
     * The splash and flash values equal the serialized names of the splash and flash fields below.
     */
    public static final String KEY_SPLASH = "Splash";

    public static final String KEY_FLASH = "Flash";

    public static final String KEY_WARNING = "Generic";

    @SerializedName("MeteoWarning")
    public MeteoWarning meteoWarning;

    @SerializedName("Splash")
    public Warning splash;

    @SerializedName("Flash")
    public Warning flash;

    @SerializedName("Daypart")
    public List<Forecast> daypart;

    @SerializedName("Fullday")
    public List<Forecast> fullday;

    @SerializedName("Hourly")
    public List<Forecast> hourly;

    @SerializedName("Geo")
    public Geo geo;

    @SerializedName("Astro")
    public Astro astro;

    @SerializedName("Obs")
    public Forecast obs;

    public boolean hasSplashWarning() {

        // Any splash warning counts unless its color is 'green',
        // including one without a color

        if (splash != null) {
            // The comparison is case-sensitive, so a color such as "Green" also counts as a
            // warning; no splash object means no warning.
            return !"green".equals(splash.color);
        }

        return false;
    }
}
