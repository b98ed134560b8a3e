/*
 * Fetches the complete forecast data for one location id, asking for text in the device's current
 * language, and parses it into LocationData.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.volley.GsonRequest;

import java.util.Locale;

public class LocationDataRequest extends GsonRequest<LocationData> {

    public LocationDataRequest(String id, Response.Listener<LocationData> listener, Response.ErrorListener errorListener) {
        // The language is read once, when the request is built, for example "nl" for a Dutch
        // locale.
        super(String.format("https://api.weather-service.example/v2/meteo/complete/%1$s?lang=%2$s",
                id,
                Locale.getDefault().getLanguage()), LocationData.class, listener, errorListener);
    }
}
