/*
 * One forecast or observation period read from JSON, where Float fields stay null when their key
 * is absent and primitive ones stay 0. getCode and parseDate derive a weather code and a Date from
 * the raw strings.
 */
package com.jaldavia.app.model;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.littlerobots.squadleader.Keep;

@Keep
public class Forecast {
    @SerializedName("ValidDay")
    public String date;

    @SerializedName("ValidDt")
    public String dateTime;

    @SerializedName("DayPart")
    public String dayPart;

    @SerializedName("TTTT")
    public String temperature;

    @SerializedName("TXTX")
    public String maxTemp;

    @SerializedName("TNTN")
    public String minTemp;

    @SerializedName("RRRR")
    public Float precip;

    @SerializedName("RRRK")
    public String precipProbability;

    @SerializedName("RHRH")
    public String humidity;

    @SerializedName("WXCO")
    public String code;

    @SerializedName("WXCO_EXTENDED")
    public String extendedCode;

    @SerializedName("LocationLevel")
    public String locationLevel;

    @SerializedName("DDDD")
    public String windDirection;

    @SerializedName("FFFF")
    public Float windForce;

    @SerializedName("FFFF_KTS")
    public Float windForceKnots;

    @SerializedName("FFFF_KMH")
    public Float windForceKmh;

    @SerializedName("FFFF_MS")
    public Float windForceMs;

    @SerializedName("FFFF_MPH")
    public Float windForceMph;

    @SerializedName("PPPP")
    public float airPressure;

    @SerializedName("VVVV")
    public int sight;

    @SerializedName("SSSD")
    public int sunMinutes;

    @SerializedName("SSSP")
    public String sunPercentage;

    /**
     * Prefers the extended code whenever it is present and falls back to the plain code, so it
     * returns null only when both are missing.
     */
    public String getCode() {
        String c = extendedCode != null ? extendedCode : code;
        return c;
    }

    /**
     * Cache for parseDate; it stays null while no string parses, so each call tries again.
     */
    private Date mDate;

    /**
     * dateTime wins over date when both are set; both are parsed in the device's default time
     * zone, and a value that fails to parse is ignored, giving null.
     */
    public Date parseDate() {
        if (mDate != null) return mDate;
        if (dateTime != null) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                mDate = format.parse(dateTime);
            } catch (ParseException e) {
            }
        } else if (date != null) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                mDate = format.parse(date);
            } catch (ParseException e) {
            }
        }
        return mDate;
    }
}
