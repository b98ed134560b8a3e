package com.jaldavia.app.maps;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request that turns tile responses into {@link TileDrawable}s.
 */
public class TileRequest extends Request<TileDrawable> {
    private Response.Listener<TileDrawable> listener;
    /**
     * Passed to every TileDrawable built from a successful response.
     */
    private int size;

    @Override
    protected void deliverResponse(TileDrawable response) {
        listener.onResponse(response);
    }

    @Override
    public Priority getPriority() {
        // Low priority, so tile fetches queue behind other requests on the same Volley queue.
        return Priority.LOW;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        return super.parseNetworkError(error);
    }

    @Override
    protected Response<TileDrawable> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

        // When the response yields no entry, a blank one is created so the expiry below can still
        // be set.
        if (entry != null) {
            // Cache for an hour.
            entry.softTtl = entry.ttl = entry.serverDate + 1000 * 60 * 60;
        } else {
            entry = new Cache.Entry();
        }

        // Only status 200 uses the response bytes; every other status gets the short-lived empty
        // tile.
        if (response.statusCode == 200) {
            return Response.success(new TileDrawable(response.data, this.size), entry);
        } else {
            // On error, we'll return an empty tile.
            // It expires after 30 seconds so the missing data is requested again soon.
            entry.softTtl = entry.ttl = System.currentTimeMillis() + 30000;
            return Response.success(new TileDrawable(null), entry);
        }
    }

    protected TileRequest() {
        super(null, null);
    }
}
