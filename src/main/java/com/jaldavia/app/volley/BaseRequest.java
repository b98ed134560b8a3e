/*
 * Base for Volley requests to one fixed API root. It keeps the success listener and hands each
 * parsed response to it, while errors go to the listener passed to Request.
 */
package com.jaldavia.app.volley;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

abstract public class BaseRequest<T> extends Request<T> {
    private static final Uri BASE_URI = Uri.parse("https://api.forecast-provider.example/v1");
    private final Response.Listener<T> mListener;

    public BaseRequest(int method, String url,
                       Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Each argument becomes one encoded path segment, so baseUrl("a", "b") appends /a/b.
     */
    public static Uri.Builder baseUrl(String... paths) {
        Uri.Builder uriBuilder = BASE_URI.buildUpon();
        for (String path : paths) {
            uriBuilder.appendPath(path);
        }
        return uriBuilder;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
