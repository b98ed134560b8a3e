/*
 * Fetches coordinates for a country from a key-value endpoint by putting the country into the key,
 * and parses the reply into a LatLongResponse.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.LatLongResponse;
import com.jaldavia.app.volley.GsonRequest;

public class latLongForCountryRequest extends GsonRequest<LatLongResponse> {

    public latLongForCountryRequest(
            String country,
            Response.Listener<LatLongResponse> responseListener,
            Response.ErrorListener errorListener
    ) {
        // The %COUNTRY% token is replaced with the value as given, and a null country throws a
        // NullPointerException.
        super(
                "https://api.weather-service.example/v2/kvs/country_key_%COUNTRY%?authkey=YOUR_AUTH_KEY"
                        .replace("%COUNTRY%", country),
                LatLongResponse.class,
                responseListener,
                errorListener
        );

        // Caching is disabled, so each request reaches the server.
        setShouldCache(false);
    }
}
