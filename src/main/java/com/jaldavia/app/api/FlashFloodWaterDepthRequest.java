/*
 * Asks for the flood water depth at one coordinate by putting latitude and longitude into the URL
 * path, and parses the reply into a FlashFloodWaterDepthResponse.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.jaldavia.app.model.FlashFloodWaterDepthResponse;
import com.jaldavia.app.volley.GsonRequest;

public class FlashFloodWaterDepthRequest extends GsonRequest<FlashFloodWaterDepthResponse> {

    public FlashFloodWaterDepthRequest(
            LatLng currentLatLng,
            Response.Listener<FlashFloodWaterDepthResponse> responseListener,
            Response.ErrorListener errorListener
    ) {
        // Coordinates are joined in Double's default text form, so 5.6 and -0.18 become the path
        // segments 5.6/-0.18; Volley's default caching stays on here.
        super(
                "https://dev.api.weather-service.example/v2/ghana/flood/" + currentLatLng.latitude + "/" + currentLatLng.longitude,
                FlashFloodWaterDepthResponse.class,
                responseListener,
                errorListener
        );
    }

}
