/*
 * Requests the last hour's observation splash for a location. The two constructors differ only in
 * the HD flag and both build the URL through the static getUrl.
 */
package com.jaldavia.app.api;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.Splash1HourAgo;
import com.jaldavia.app.volley.GsonRequest;

/**
 * request for getting the splash of the last hour
 */
public class SplashLastHourRequest extends GsonRequest<Splash1HourAgo> {

    public SplashLastHourRequest(JaldaViaLocation location, Response.Listener<Splash1HourAgo> listener, Response.ErrorListener errorListener) {
        super(getUrl(location, false), Splash1HourAgo.class, listener, errorListener);
    }

    /**
     * Must be static because it is called inside the super(...) argument, before the instance
     * exists. location must not be null. useHd becomes usehd=1 or usehd=0, and showmercator=1 is
     * always sent.
     */
    @NonNull
    private static String getUrl(JaldaViaLocation location, boolean useHd) {
        return String.format("https://api.weather-service.example/v2/splash/%1$s/obs?usehd=%2$d&showmercator=1", location.id, useHd ? 1 : 0);
    }

    /**
     * Same as the shorter constructor, which passes false for useHd.
     */
    public SplashLastHourRequest(JaldaViaLocation location, boolean useHd, Response.Listener<Splash1HourAgo> listener, Response.ErrorListener errorListener) {
        super(getUrl(location, useHd), Splash1HourAgo.class, listener, errorListener);
    }
}
