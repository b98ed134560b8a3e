/*
 * Looks up one place by geo id and turns the reply into a JaldaViaLocation. Gson fills the nested
 * Result, Country and GeoIdLocation holders, and toJaldaviaLocation copies their fields into the
 * app's location type.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.volley.GsonRequest;

public class LocationByGeoIdRequest extends GsonRequest<LocationByGeoIdRequest.Result> {

    public LocationByGeoIdRequest(String geoId, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        super(String.format("https://api.weather-service.example/v2/geo/search?gid=%1$s",
                geoId), new TypeToken<Result>(){}.getType(), listener, errorListener);
    }

    public static class Result {

        public Country country;

        public GeoIdLocation location;

        /**
         * Needs both country and location in the reply. If either key is missing from the JSON,
         * that field stays null and this method throws a NullPointerException.
         */
        public JaldaViaLocation toJaldaviaLocation() {
            return new JaldaViaLocation(
                    location.geoId,
                    location.displayName,
                    location.lat,
                    location.lon,
                    country.identifier,
                    location.warningId
            );
        }

        public static class Country {
            public String identifier;
        }

        public static class GeoIdLocation {

            public String geoId;

            public String warningId;

            public String displayName;

            /**
             * Boxed, so a coordinate missing from the reply stays null instead of becoming 0.
             */
            public Double lat;

            public Double lon;
        }
    }

}
