package com.jaldavia.app.api;

import android.location.Location;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.volley.BaseRequest;
import com.jaldavia.app.volley.GsonRequest;

/**
 * Reverse-geocodes a coordinate into a JaldaViaLocation and can extend how long Volley keeps the
 * cached answer. A caller sets a minimum lifetime with setMinTtl before the response is parsed.
 * parseNetworkResponse then moves the cache entry's expiry to at least that span after the server
 * date.
 */
public class LocationByLatLonSearchRequest extends GsonRequest<JaldaViaLocation> {

    /**
     * Minimum cache lifetime in milliseconds, added to the server date. -1 turns the override off,
     * and 0 or more turns it on.
     */
    private long mMinTtl = -1L;

    public LocationByLatLonSearchRequest(Location location, Response.Listener<JaldaViaLocation> listener, Response.ErrorListener errorListener) {
        this(location.getLatitude(), location.getLongitude(), listener, errorListener);
    }

    @Override
    protected Response<JaldaViaLocation> parseNetworkResponse(NetworkResponse response) {
        final Response<JaldaViaLocation> superResponse = super.parseNetworkResponse(response);

        if (mMinTtl > -1L && superResponse.cacheEntry != null) {
            final Cache.Entry cacheEntry = superResponse.cacheEntry;
            // Cache expiries are absolute times. With serverDate 1,000,000, mMinTtl 60,000 and ttl
            // 1,010,000, both ttl and softTtl become 1,060,000. A ttl that is already later is
            // left unchanged.
            if (cacheEntry.ttl < cacheEntry.serverDate + mMinTtl) {
                cacheEntry.ttl = cacheEntry.serverDate + mMinTtl;
                cacheEntry.softTtl = cacheEntry.serverDate + mMinTtl;
            }
        }
        return superResponse;
    }

    public void setMinTtl(long minTtl) {
        mMinTtl = minTtl;
    }

    public LocationByLatLonSearchRequest(double latitude, double longitude, Response.Listener<JaldaViaLocation> listener, Response.ErrorListener errorListener) {
        super(BaseRequest.baseUrl("geodata", "search")
                .appendQueryParameter("lat", "" + latitude)
                .appendQueryParameter("lon", "" + longitude)
                .build().toString(), JaldaViaLocation.class, listener, errorListener);
    }
}
