package com.jaldavia.app.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;

/**
 * The app's one Volley queue, started once by the application. Every request goes through
 * {@link #rewriteUrl(String)}, so the system property {@code jaldavia.server} (for example
 * http://127.0.0.1:8765) sends https://HOST/PATH?Q to {jaldavia.server}/HOST/PATH?Q.
 */
public class GlobalRequestQueue {

    public static final String SERVER_PROPERTY = "jaldavia.server";

    private static RequestQueue sQueue;

    private GlobalRequestQueue() {
    }

    public static synchronized void init(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return GlobalRequestQueue.rewriteUrl(originalUrl);
                }
            }));
        }
    }

    public static RequestQueue getInstance() {
        return sQueue;
    }

    public static RequestQueue get() {
        return getInstance();
    }

    public static RequestQueue getQueue() {
        return getInstance();
    }

    /**
     * Read on every call: when {@code jaldavia.server} is empty the URL is returned unchanged,
     * otherwise spaces and non-ASCII characters are percent-encoded as UTF-8, as Android's URL
     * handling sends them, the scheme is dropped and the rest (host first) is appended to the server.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY, "");
        if (server.isEmpty() || url == null) {
            return url;
        }
        url = encodeSpacesAndNonAscii(url);
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/" + url.substring(schemeEnd + 3);
    }

    /** Every other character, '%' included, stays as it is. */
    private static String encodeSpacesAndNonAscii(String url) {
        StringBuilder encoded = new StringBuilder(url.length());
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            if (b == ' ' || b < 0) {
                encoded.append(String.format("%%%02X", b & 0xFF));
            } else {
                encoded.append((char) b);
            }
        }
        return encoded.toString();
    }
}
