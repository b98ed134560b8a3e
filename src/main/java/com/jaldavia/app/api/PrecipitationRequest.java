/*
 * Fetches the precipitation forecast as a JSON array and parses it into a list of
 * PrecipitationResponse.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.jaldavia.app.model.PrecipitationResponse;
import com.jaldavia.app.volley.GsonRequest;

import java.util.List;

public class PrecipitationRequest extends GsonRequest<List<PrecipitationResponse>> {

    public PrecipitationRequest(
            Response.Listener<List<PrecipitationResponse>> responseListener,
            Response.ErrorListener errorListener
    ) {
        // A TypeToken is passed instead of a Class because List's element type is erased at
        // runtime. The anonymous subclass keeps that type, so Gson builds PrecipitationResponse
        // elements.
        super("https://api.weather-service.example/v2/ghana/forecast",
                new TypeToken<List<PrecipitationResponse>>() {
                }.getType(),
                responseListener,
                errorListener
        );
    }
}
