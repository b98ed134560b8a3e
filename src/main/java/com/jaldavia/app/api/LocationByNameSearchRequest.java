/*
 * Searches places by name and parses the reply into a Result holding two lists of Place, one for
 * ordinary places and one for ski places; Place is a plain data holder that Gson fills from the
 * reply.
 */
package com.jaldavia.app.api;

import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.jaldavia.app.volley.GsonRequest;

import java.util.List;

public class LocationByNameSearchRequest extends GsonRequest<LocationByNameSearchRequest.Result> {

    /**
     * locationName is URL-encoded into the query, and newgeo=true is always sent.
     */
    public LocationByNameSearchRequest(String locationName, Response.Listener<Result> listener, Response.ErrorListener errorListener) {
        // Uri.encode percent-encodes the name, so "New York" is sent as New%20York and a character
        // such as & cannot start another query parameter.
        super(String.format("https://api.weather-service.example/v2/geo/search?name=%1$s&newgeo=true",
                Uri.encode(locationName)), new TypeToken<Result>(){}.getType(), listener, errorListener);
    }

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public static class Result {
        // Either list stays null when the reply omits its key, so check for null before iterating.
        public List<Place> places;
        public List<Place> skiPlaces;
    }

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public static class Place {
        // Primitive fields such as this stay 0 or false when the reply omits them.
        public int geoId;
        public String warningIdentifier;
        public int type;
        public String language;
        public String displayName;
        public String startsWith;
        public String regionIdentifier;
        public String countryCode;
        public String countryName;
        public double lat;
        public double lon;
        public String searchTerm;
        public String indexSearch;
        public String omitSearch;
        public int population;
        public int orderId;
        public String url;
        public boolean preferred;
        public int canonical_GeoId;
    }
}
