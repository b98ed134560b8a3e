/*
 * Registers a device for push messages. The shared Gson from GsonFactory serialises the
 * PushRegistration to JSON, the request POSTs it to the subscriber endpoint, and the reply is
 * decoded and parsed into a PushRegistrationResponse. The class extends BaseRequest rather than
 * GsonRequest, so it supplies its own body, content type and parsing.
 */
package com.jaldavia.app.api;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.jaldavia.app.gson.GsonFactory;
import com.jaldavia.app.model.PushRegistration;
import com.jaldavia.app.model.PushRegistrationResponse;
import com.jaldavia.app.volley.BaseRequest;

import java.io.UnsupportedEncodingException;

public class PushRegistrationRequest extends BaseRequest<PushRegistrationResponse> {

    private final PushRegistration mRegistration;

    public PushRegistrationRequest(PushRegistration mRegistration, Response.Listener<PushRegistrationResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST,
                Uri.parse("https://app.weather-service.example")
                        .buildUpon()
                        .appendPath("subscriber")
                        .build().toString(),
                listener,
                errorListener);
        this.mRegistration = mRegistration;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The registration is serialised each time this runs, so changes made to it before the
        // request is sent go into the body.
        final String body = GsonFactory.getGson().toJson(mRegistration);

        try {
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice; the
            // wrap is needed because getBody may only throw AuthFailureError.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Response<PushRegistrationResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes with the charset named in the Content-Type header, or Volley's
            // default charset when the header names none.
            final String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers)
            );
            final Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

            // An empty body parses to null and is still delivered to the listener as a success.
            return Response.success(GsonFactory.getGson().fromJson(json, PushRegistrationResponse.class), cacheEntry);
        } catch (UnsupportedEncodingException e) {
            // Both kinds of failure become a ParseError, so the error listener receives them.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
