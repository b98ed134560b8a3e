package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.ChannelResponse;
import com.jaldavia.app.volley.GsonRequest;

/**
 * request for getting the map for the channels with the latest observations
 */
public class ChannelRequest extends GsonRequest<ChannelResponse> {

    public ChannelRequest(boolean extremeOnly, Response.Listener<ChannelResponse> listener, Response.ErrorListener errorListener) {
        // With extremeOnly the query "?type=extreme" is appended; otherwise the bare observations
        // URL is requested.
        super("https://api.weather-service.example/v2/maps/obs/nl" + (extremeOnly ? "?type=extreme" : ""), ChannelResponse.class, listener, errorListener);

        // Caching is turned off, so each request fetches the latest observations from the network.
        setShouldCache(false);
    }
}
