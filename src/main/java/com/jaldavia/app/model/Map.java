/*
 * Radar map description from JSON: time-stamped layers plus metadata with zoom limits and a north,
 * east, south, west bounding box. Layers compare by name only and build their own clock label.
 */
package com.jaldavia.app.model;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.littlerobots.squadleader.Keep;

@Keep
public class Map  {

    @SerializedName("timeStamps")
    public List<Layer> layers;

    public Metadata metadata;

    public static class Layer {

        public String layerName;

        public long unixTimestamp;

        public String time;

        /**
         * Uses the time from JSON if present; otherwise converts the seconds timestamp to
         * milliseconds and formats HH:mm in the device time zone, caching it, e.g. 3600 gives
         * 01:00 on a UTC device.
         */
        public String getTime() {
            if (time == null) {
                Date date = new Date(unixTimestamp * 1000);
                @SuppressLint("SimpleDateFormat")
                DateFormat timeFormatter = new SimpleDateFormat("HH:mm");
                time = timeFormatter.format(date);
            }
            return time;
        }

        /**
         * Equality and hashCode use layerName alone, so two layers with the same name but
         * different timestamps are treated as one in sets and maps.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Layer layer = (Layer) o;

            return layerName.equals(layer.layerName);
        }

        @Override
        public int hashCode() {
            return layerName.hashCode();
        }
    }

    public static class Metadata {

        public int maxZoom;

        public int minZoom;

        public Bounds bounds;

        public static class Bounds {

            @SerializedName("N")
            public double n;

            @SerializedName("E")
            public double e;

            @SerializedName("S")
            public double s;

            @SerializedName("W")
            public double w;
        }
    }
}
