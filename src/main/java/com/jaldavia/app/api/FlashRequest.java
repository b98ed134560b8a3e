/*
 * Requests live flash data for a single timestamp, building the URL from BaseRequest's shared base
 * plus a timestamp query parameter and parsing the reply into a FlashResponse.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.FlashResponse;
import com.jaldavia.app.volley.BaseRequest;
import com.jaldavia.app.volley.GsonRequest;

/**
 * request for getting the live flash data for the given timestamp
 */
public class FlashRequest extends GsonRequest<FlashResponse> {

    public FlashRequest(
            long timestamp,
            Response.Listener<FlashResponse> listener,
            Response.ErrorListener errorListener
    ) {
        // The long becomes text by string concatenation, so 1234 is sent as timestamp=1234.
        super(
                BaseRequest.baseUrl("flash", "live")
                        .appendQueryParameter("timestamp", "" + timestamp)
                        .build().toString(),
                FlashResponse.class,
                listener,
                errorListener
        );
        // Live data must not come from the cache, so every request hits the network.
        setShouldCache(false);
    }

}
