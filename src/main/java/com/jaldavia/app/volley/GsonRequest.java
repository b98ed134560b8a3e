/*
 * Volley request that decodes the response body into T with the shared Gson from GsonFactory. The
 * public constructors either default to GET or take a method, and each of them ends in the private
 * one that stores the target Type. parseNetworkResponse decodes the bytes with the charset from
 * the headers and returns the parsed value along with the reply's cache entry.
 */
package com.jaldavia.app.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;
import com.jaldavia.app.gson.GsonFactory;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * Parses the JSON reply with the app's Gson into T, keeping the server's cache headers. A reply
 * that does not parse reaches the error listener as a ParseError.
 */
public class GsonRequest<T> extends BaseRequest<T> {

    /**
     * A Type rather than a Class, so generic targets such as a list of models can be parsed as
     * well as plain classes.
     */
    private final Type mType;

    public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The cast selects the private Type constructor directly.
        this(Request.Method.GET, url, (Type) clazz, listener, errorListener);
    }

    public GsonRequest(String url, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Request.Method.GET, url, type, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, (Type) clazz, listener, errorListener);
    }

    private GsonRequest(int method, String url, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mType = type;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // An empty body makes fromJson return null, which is passed on as a success.
            T result = GsonFactory.getGson().fromJson(json, mType);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            // UnsupportedEncodingException arises from an unknown charset name in the headers,
            // JsonParseException from malformed or mismatched JSON.
            return Response.error(new ParseError(e));
        }
    }
}
