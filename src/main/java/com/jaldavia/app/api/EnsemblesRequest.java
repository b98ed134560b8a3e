/*
 * Fetches the ensembles map as a JSON array, which GsonRequest parses straight into an Ensemble
 * array for the listener.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.Ensemble;
import com.jaldavia.app.volley.GsonRequest;

public class EnsemblesRequest extends GsonRequest<Ensemble[]> {

    public EnsemblesRequest(Response.Listener<Ensemble[]> listener, Response.ErrorListener errorListener) {
        super("https://api.weather-service.example/v2/maps/ensembles/map",
                Ensemble[].class, listener, errorListener);

        // Caching is off, so every queued request goes to the network instead of reusing a stored
        // reply.
        setShouldCache(false);
    }
}
