/*
 * POSTs a small JSON object carrying the language to the alerts user endpoint and parses the reply
 * into a Guid; getBody builds that JSON by hand and getBodyContentType labels it as JSON.
 */
package com.jaldavia.app.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.jaldavia.app.model.Guid;
import com.jaldavia.app.volley.GsonRequest;

import java.io.UnsupportedEncodingException;

/**
 * Request to generate a new GUID from the server
 */
public class GenerateGUIDForAlertsRequest extends GsonRequest<Guid> {

    private final String language;

    public GenerateGUIDForAlertsRequest(String language, Response.Listener<Guid> listener,
                                        Response.ErrorListener errorListener) {
        super(Request.Method.POST, "https://alerts.weather-service.example/api/user", Guid.class, listener,
                errorListener);

        this.language = language;
    }

    /**
     * Volley calls this when it sends the request. Backslashes are doubled before quotes are
     * escaped, because the reverse order would double the backslash just added and turn a"b into
     * a\\"b instead of a\"b.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        // escape the value so it cannot break out of the JSON string
        String escapedLanguage = language == null ? null : language.replace("\\", "\\\\").replace("\"", "\\\"");
        String body = "{\"language\":\"" + escapedLanguage + "\"}";

        try {
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this does not happen in practice; the
            // exception is wrapped because getBody may only throw AuthFailureError.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
