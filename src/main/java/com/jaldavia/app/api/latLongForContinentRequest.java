/*
 * Fetches coordinates for a continent from a key-value endpoint by putting the continent into the
 * key, and parses the reply into a LatLongResponse.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.LatLongResponse;
import com.jaldavia.app.volley.GsonRequest;

public class latLongForContinentRequest extends GsonRequest<LatLongResponse> {

    public latLongForContinentRequest(
            String continent,
            Response.Listener<LatLongResponse> responseListener,
            Response.ErrorListener errorListener
    ) {
        // String.replace swaps the %CONTINENT% token for the value as given, and a null continent
        // throws a NullPointerException.
        super(
                "https://api.weather-service.example/v2/kvs/continent_key_%CONTINENT%?authkey=YOUR_AUTH_KEY"
                        .replace("%CONTINENT%", continent),
                LatLongResponse.class,
                responseListener,
                errorListener
        );

        // Caching is off, so each request goes to the network.
        setShouldCache(false);

    }
}
