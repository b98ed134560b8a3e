package com.jaldavia.app;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.volley.GlobalRequestQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BiFunction;

import stubserver.StubServer;

/** Tests that run the app against the replacement server in stubs/server. */
public abstract class WithStubServer {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0).start();
        System.setProperty("jaldavia.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("jaldavia.server");
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** A request's outcome: the parsed answer or the error Volley handed to the ErrorListener. */
    public static class Call<T> implements Response.Listener<T>, Response.ErrorListener {
        public T result;
        public VolleyError error;
        private boolean done;

        @Override
        public void onResponse(T response) {
            result = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError;
            done = true;
        }

        /** Adds the request to the app's queue and waits for its answer. */
        public static <T> Call<T> run(BiFunction<Response.Listener<T>, Response.ErrorListener, Request<?>> request)
                throws InterruptedException {
            Call<T> call = new Call<>();
            GlobalRequestQueue.getInstance().add(request.apply(call, call));
            waitFor(() -> call.done);
            return call;
        }
    }
}
