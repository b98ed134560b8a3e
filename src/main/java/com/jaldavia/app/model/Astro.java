/*
 * Holds daily sun, moon and day-length data parsed from JSON, and turns a given time into a sun
 * position between 0 and 180 degrees using the sunrise and sunset strings.
 */
package com.jaldavia.app.model;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.littlerobots.squadleader.Keep;

@Keep
public class Astro {
    @SerializedName("CurrentTime")
    public String currentTime;

    @SerializedName("Datum")
    public String date;

    @SerializedName("DayLength")
    public String dayLength;

    @SerializedName("DayLengthDiff")
    public Integer dayLengthDiff;

    @SerializedName("MoonPhase")
    public MoonPhase moonPhase;

    @SerializedName("MoonRise")
    public String moonrise;

    @SerializedName("MoonSet")
    public String moonset;

    @SerializedName("SunRise")
    public Date sunrise;
    /**
     * getAngle reads this string, not the sunrise Date field; it must match yyyy-MM-dd'T'HH:mm:ssZ
     * with a numeric offset such as +0100.
     */
    @SerializedName("SunRise_ISO")
    private String sunriseISO;

    @SerializedName("SunSet")
    public Date sunset;
    @SerializedName("SunSet_ISO")
    private String sunsetISO;

    /**
     * Clamps to 0 before sunrise and to 180 after sunset; in between the angle grows linearly,
     * e.g. sunrise 06:00, sunset 18:00 and now 12:00 give 6/12 of 180 = 90.
     */
    public float getAngle(Date currentTime) {
        @SuppressLint("SimpleDateFormat")
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date sunRiseTime = format.parse(sunriseISO);
            Date sunSetTime = format.parse(sunsetISO);

            if (currentTime.before(sunRiseTime)) {
                return 0;
            } else if (currentTime.after(sunSetTime)) {
                return 180;
            } else {
                return (currentTime.getTime() - sunRiseTime.getTime()) / (float) (sunSetTime.getTime() - sunRiseTime.getTime()) * 180f;
            }

        } catch (ParseException e) {
            // A parse failure is only logged and falls through to return 0, the same result as
            // before sunrise.
            e.printStackTrace();
        }
        return 0;
    }


    @Keep
    public static class MoonPhase {
        @SerializedName("EK")
        public String firstQuarter;

        @SerializedName("VM")
        public String fullMoon;

        @SerializedName("LK")
        public String lastQuarter;

        @SerializedName("NM")
        public String newMoon;

    }
}
