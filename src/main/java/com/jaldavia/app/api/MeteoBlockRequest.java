/*
 * Fetches the forecast news block from a fixed endpoint and parses it into a MeteoBlockResponse.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.MeteoBlockResponse;
import com.jaldavia.app.volley.GsonRequest;

public class MeteoBlockRequest extends GsonRequest<MeteoBlockResponse> {

    public MeteoBlockRequest(Response.Listener<MeteoBlockResponse> responseListener, Response.ErrorListener errorListener) {
        super("https://api.weather-service.example/v2/news/forecast", MeteoBlockResponse.class, responseListener, errorListener);
        // Caching is turned off, so each request goes to the network instead of returning a stored
        // reply.
        setShouldCache(false);
    }
}
