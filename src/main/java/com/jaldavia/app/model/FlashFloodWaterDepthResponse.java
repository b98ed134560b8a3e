/*
 * Gson model for a flash flood water-depth reply. The JSON array under "data" becomes a list of
 * WaterDepth points. Each point holds a height, a display time string and a raw timestamp, which
 * getDateTime parses into a Date on every call.
 */
package com.jaldavia.app.model;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.littlerobots.squadleader.Keep;

@Keep
public class FlashFloodWaterDepthResponse {

    @SerializedName("data")
    public List<WaterDepth> waterDepths;

    @Keep
    public static class WaterDepth {

        /**
         * The JSON key is the field name, since no SerializedName is set. A missing key leaves the
         * value at 0.
         */
        public float floodHeight;

        /**
         * Label time as "HH:mm".
         */
        public String time;

        public String dateTime;

        public String getTime() {
            return time;
        }

        /**
         * Parses dateTime (yyyy-MM-dd'T'HH:mm:ss'Z') as UTC; null when absent or malformed.
         */
        public Date getDateTime() {
            if (dateTime == null) {
                return null;
            }
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The 'Z' in the pattern is a quoted literal, not a zone, so UTC must be set here.
            // Without it, the text would be read in the device's default zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(dateTime);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
