/*
 * Loads one named map from a URL built from BaseRequest's shared base plus "maps" and the map
 * name, and parses the reply into a Map; caching stays at Volley's default.
 */
package com.jaldavia.app.api;

import com.android.volley.Response;
import com.jaldavia.app.model.Map;
import com.jaldavia.app.volley.BaseRequest;
import com.jaldavia.app.volley.GsonRequest;

public class MapRequest extends GsonRequest<Map> {

    public MapRequest(String mapName, Response.Listener<Map> listener, Response.ErrorListener errorListener) {
        super(BaseRequest.baseUrl("maps", mapName).build().toString(), Map.class, listener, errorListener);
    }
}
