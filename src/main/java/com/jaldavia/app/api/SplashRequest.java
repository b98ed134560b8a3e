/*
 * Requests a snow forecast splash for a location. Both constructors build the URL through getUrl,
 * and the shorter one turns HD off.
 */
package com.jaldavia.app.api;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.Splash;
import com.jaldavia.app.volley.GsonRequest;

/**
 * request for getting a snow forecast splash
 */
public class SplashRequest extends GsonRequest<Splash> {

    public SplashRequest(JaldaViaLocation location, Response.Listener<Splash> listener, Response.ErrorListener errorListener) {
        super(getUrl(location, false), Splash.class, listener, errorListener);
    }

    /**
     * Static because Java allows no instance method calls before super(...) returns. location.id
     * fills the path, and useHd true gives usehd=1 while false gives usehd=0.
     */
    @NonNull
    private static String getUrl(JaldaViaLocation location, boolean useHd) {
        return String.format("https://api.weather-service.example/v2/splash/%1$s/snowforecast?usehd=%2$d&showmercator=1", location.id, useHd ? 1 : 0);
    }

    public SplashRequest(JaldaViaLocation location, boolean useHd, Response.Listener<Splash> listener, Response.ErrorListener errorListener) {
        super(getUrl(location, useHd), Splash.class, listener, errorListener);
    }
}
