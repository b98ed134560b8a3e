/*
 * Reads and writes the app's location choices in the "locations" preferences file: a saved
 * location, an optional fixed one with a use flag, and the selected one with its zoom level.
 * Selecting a location also loads its LocationData through a network request. The result goes into
 * a static field shared by all instances and is read with getCachedLocationData. Creating an
 * instance starts that load for the stored selection whenever nothing is cached, so the static
 * helpers that construct one can start it too.
 */
package com.jaldavia.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.api.LocationDataRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LocationUtil {

    private final SharedPreferences prefs;
    private final Context appContext;

    private static JaldaViaLocation cachedLocation;
    private static LocationData cachedLocationData;

    public LocationUtil(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("locations", Context.MODE_PRIVATE);

        // Runs on each construction until a response is cached, so every instance made before then
        // queues another request.
        if (cachedLocationData == null) {
            JaldaViaLocation selectedLocation = getSelectedLocation();
            if (selectedLocation != null) {
                fetchLocationData(selectedLocation);
            }
        }
    }

    public static Pair<List<String>, List<String>> getCountries() {
        final Locale[] locales = Locale.getAvailableLocales();
        // Arrays.asList is backed by the array, so sorting the list sorts locales in place by
        // country name in the default locale.
        Collections.sort(Arrays.asList(locales), new Comparator<Locale>() {
            @Override
            public int compare(Locale o1, Locale o2) {
                return o1.getDisplayCountry().compareTo(o2.getDisplayCountry());
            }
        });
        List<String> countries = new ArrayList<>();
        List<String> countryCodes = new ArrayList<>();
        for (Locale locale : locales) {
            String displayCountry = locale.getDisplayCountry();
            String countryCode = locale.getCountry();
            // Skips locales with no country and keeps only the first locale for each display name.
            // This keeps the two lists index-aligned: countries.get(i) has the code
            // countryCodes.get(i).
            if (displayCountry.trim().length() > 0 && !countries.contains(displayCountry)) {
                countries.add(displayCountry);
                countryCodes.add(countryCode);
            }
        }
        return new Pair<>(countries, countryCodes);
    }

    public static JaldaViaLocation getCachedLocation() {
        return LocationUtil.cachedLocation;
    }

    public static JaldaViaLocation resolveFixedLocation(Context context, JaldaViaLocation defaultLocation) {
        return new LocationUtil(context).getFixedLocation(defaultLocation);
    }

    public static JaldaViaLocation getSavedLocation(Context context) {
        return new LocationUtil(context).readSavedLocation();
    }

    public static LocationData getCachedLocationData() {
        return LocationUtil.cachedLocationData;
    }

    private void fetchLocationData(JaldaViaLocation location) {
        // The "current" id gets no request, and the cached data stays as it was.
        if (location.id.equals("current")) {
            return;
        }
        LocationDataRequest locationDataRequest = new LocationDataRequest(location.id, new Response.Listener<LocationData>() {
            @Override
            public void onResponse(LocationData response) {
                // Written to a static field only while this location is still the selected one.
                // Errors leave the cache as it was.
                JaldaViaLocation selectedLocation = getSelectedLocation();
                if (selectedLocation != null && location.id.equals(selectedLocation.id)) {
                    cachedLocationData = response;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ignore
            }
        });
        GlobalRequestQueue.getInstance().add(locationDataRequest);
    }

    public JaldaViaLocation getFixedLocation(JaldaViaLocation defaultLocation) {
        JaldaViaLocation location = new JaldaViaLocation();
        location.id = prefs.getString("fixed_geoid", null);
        location.name = prefs.getString("fixed_name", null);
        // Coordinates are stored as strings and parse to 0.0 when missing.
        location.latitude = Double.parseDouble(prefs.getString("fixed_lat", "0"));
        location.longitude = Double.parseDouble(prefs.getString("fixed_lon", "0"));
        // With no stored fixed id, the caller's default is returned as is, possibly null;
        // isUsingFixedLocation passes null to test whether one is stored.
        if (location.id == null) {
            location = defaultLocation;
        }
        return location;
    }

    public JaldaViaLocation readSavedLocation() {
        JaldaViaLocation location = new JaldaViaLocation();
        location.id = prefs.getString("geoid", null);
        location.name = prefs.getString("name", null);
        location.latitude = Double.parseDouble(prefs.getString("lat", "0"));
        location.longitude = Double.parseDouble(prefs.getString("lon", "0"));
        location.countryCode = prefs.getString("cc", null);
        location.warningId = prefs.getString("warningId", null);
        // When no id is stored, the other fields are dropped and callers get null rather than an
        // empty location.
        if (location.id == null) {
            location = null;
        }
        return location;
    }

    public JaldaViaLocation getSelectedLocation() {
        JaldaViaLocation location = new JaldaViaLocation();
        location.id = prefs.getString("selected_geoid", null);
        location.name = prefs.getString("selected_name", null);
        location.latitude = Double.parseDouble(prefs.getString("selected_lat", "0"));
        location.longitude = Double.parseDouble(prefs.getString("selected_lon", "0"));
        location.countryCode = prefs.getString("selected_country_code", null);
        // Zoom level and the country flag are stored as a native float and boolean, unlike the
        // coordinate strings.
        location.zoomLevel = prefs.getFloat("zoom_level", 0);
        location.isCountryOrContinent = prefs.getBoolean("is_country_or_continent", false);
        if (location.id == null) {
            location = null;
        }
        return location;
    }

    public boolean isUsingFixedLocation() {
        // True only when the flag is set and a fixed id is stored.
        return prefs.getBoolean("use_fixed_location", false) && (getFixedLocation(null)) != null;
    }

    public boolean setFixedLocation(JaldaViaLocation location) {
        if (location == null) {
            // use current location
            return setUseFixedLocation(false);
        } else {
            return prefs.edit().putString("fixed_name", location.name)
                    .putString("fixed_geoid", location.id)
                    .putString("fixed_lat", String.valueOf(location.latitude))
                    .putString("fixed_lon", String.valueOf(location.longitude))
                    .commit();
        }
    }

    public boolean saveLocation(JaldaViaLocation location) {
        // SharedPreferences treats a null string as a removal, so a null name, country or warning
        // id clears the earlier value.
        return prefs.edit().putString("name", location.name)
                .putString("geoid", location.id)
                .putString("lat", String.valueOf(location.latitude))
                .putString("lon", String.valueOf(location.longitude))
                .putString("cc", location.countryCode)
                .putString("warningId", location.warningId)
                .commit();
    }

    public boolean setSelectedLocation(JaldaViaLocation location) {
        // A null location changes nothing and reports success.
        if (location == null) {
            return true;
        }
        LocationData locationData = cachedLocationData;
        // A request is queued unless the cache already holds data for this geo id. When the
        // response arrives, its handler compares it with the selection stored just below.
        if (locationData == null || !location.id.equals(locationData.geo.geoId)) {
            fetchLocationData(location);
        }
        return prefs.edit().putString("selected_name", location.name)
                .putString("selected_geoid", location.id)
                .putString("selected_lat", String.valueOf(location.latitude))
                .putString("selected_lon", String.valueOf(location.longitude))
                .putString("selected_country_code", location.countryCode)
                .putFloat("zoom_level", location.zoomLevel)
                .putBoolean("is_country_or_continent", location.isCountryOrContinent)
                .commit();
    }

    public boolean setUseFixedLocation(boolean b) {
        JaldaViaLocation fixedLocation = getFixedLocation(null);
        // Turning the flag on fails when no fixed location is stored, because the flag is then
        // written as false. Example: setUseFixedLocation(true) with no fixed_geoid stores false.
        return prefs.edit().putBoolean("use_fixed_location", b && fixedLocation != null).commit();
    }

}
