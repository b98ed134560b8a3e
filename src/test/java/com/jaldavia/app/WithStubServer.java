package com.jaldavia.app;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.volley.GlobalRequestQueue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BiFunction;

import stubserver.StubServer;

/**
 * Tests that run the app against the replacement server in stubs/server. Robolectric keeps one
 * class loader for many tests, so what a new Android process would start without (the default
 * EventBus that the Application installs) is forgotten after each test.
 */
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

    @After
    public void forgetProcessState() throws Exception {
        forgetDefaultEventBus();
    }

    /** As in a new process: no default EventBus yet, so the Application may install it again. */
    public static void forgetDefaultEventBus() throws Exception {
        Field defaultInstance = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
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
