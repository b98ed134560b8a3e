package com.jaldavia.app.volley;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends OkHttp requests (the map tiles) through the same server setting as the Volley queue:
 * {@link GlobalRequestQueue#rewriteUrl(String)}.
 */
public class UrlRewriteInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        String rewritten = GlobalRequestQueue.rewriteUrl(url);
        if (!url.equals(rewritten)) {
            request = request.newBuilder().url(rewritten).build();
        }
        return chain.proceed(request);
    }
}
