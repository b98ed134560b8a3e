/*
 * Precipitation forecast for one place: a timeline of Precip steps, a summary with name,
 * coordinates, text and color, and metadata with an endpoint and zoom areas. Precip turns its UTC
 * timestamp into a Date or a local HH:mm label.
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
public class Splash {

    @SerializedName("data")
    public List<Precip> precip;

    public Summary summary;

    public MetaData metadata;

    public static class MetaData {

        public String endpoint;

        public CustomArea customArea;

    }

    public static class CustomArea {

        @SerializedName("default")
        public DefaultZoomArea defaultZoomArea;

        /**
         * Named areas, each with its own zoom range and integer longitude and latitude limits.
         */
        public List<ZoomArea> custom;

    }

    public static class DefaultZoomArea {

        public int minZoom;

        public int maxZoom;

    }

    public static class ZoomArea {

        public String name;

        public int minZoom;

        public int maxZoom;

        public int minLon;

        public int maxLon;

        public int minLat;

        public int maxLat;

    }

    public static class Summary {

        @SerializedName("locname")
        public String name;

        public float lon;

        public float lat;

        public String text;

        @SerializedName("precipstarttime")
        public String time;

        @SerializedName("rainstarttimelt")
        public String rainStartTime;

        public String color;

        /**
         * Primitive, so it reads false when the key is missing.
         */
        public boolean available;
    }

    public static class Precip {

        public String layerName;

        public String layerNameHD;

        public String dateTime;

        public String time;

        public float precipAmount;

        public float precipChance;

        /**
         * Parses the string as UTC on each call, without caching; null gives null, while a string
         * that does not match the pattern throws an unchecked exception, unlike getTime.
         */
        public Date getDateTime() {
            if (dateTime != null) {
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    return sdf.parse(dateTime);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            } else {
                return null;
            }
        }

        /**
         * Leaves a time from JSON untouched; otherwise parses dateTime as UTC and formats HH:mm in
         * the device zone, caching it, e.g. a value ending in T14:30:00Z gives 15:30 one hour
         * ahead of UTC. A parse failure leaves null.
         */
        @SuppressLint("SimpleDateFormat")
        public String getTime() {
            if (time == null && dateTime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                try {
                    time = sdf2.format(sdf.parse(dateTime));
                } catch (ParseException e) {
                }
            }
            return time;
        }
    }

}
