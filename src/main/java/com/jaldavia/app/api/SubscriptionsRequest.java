/*
 * Saves a subscriber's subscriptions by POSTing the JaldaviaSubscriptions object as JSON to a path
 * that contains the subscription value. The reply body is ignored, so the listener learns only
 * that the call succeeded.
 */
package com.jaldavia.app.api;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jaldavia.app.gson.GsonFactory;
import com.jaldavia.app.model.JaldaviaSubscriptions;
import com.jaldavia.app.volley.BaseRequest;

import java.io.UnsupportedEncodingException;

public class SubscriptionsRequest extends BaseRequest<Void> {

    private final JaldaviaSubscriptions mJaldaviaSubscriptions;

    public SubscriptionsRequest(String subscription, JaldaviaSubscriptions mJaldaviaSubscriptions, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // appendPath percent-encodes each segment, so a slash inside subscription cannot add extra
        // path segments.
        super(Request.Method.POST,
                Uri.parse("https://app.weather-service.example")
                        .buildUpon()
                        .appendPath("subscriber")
                        .appendPath(subscription)
                        .appendPath("subscriptions")
                        .build().toString(),
                listener,
                errorListener);

        this.mJaldaviaSubscriptions = mJaldaviaSubscriptions;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Serialised with the shared Gson from GsonFactory when Volley sends the body.
        final String body = GsonFactory.getGson().toJson(mJaldaviaSubscriptions);

        try {
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // The listener always receives null on success. The cache headers are still parsed so
        // Volley has an entry to store.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
