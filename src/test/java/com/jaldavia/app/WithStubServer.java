package com.jaldavia.app;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.volley.GlobalRequestQueue;
import com.selmemex.mobilesdk.PrivacySdk;
import com.selmemex.mobilesdk.database.LRPrivacyManagerDatabase;
import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BiFunction;

import stubserver.StubServer;

/**
 * Tests that run the app against the replacement server in stubs/server. Robolectric keeps one
 * class loader for many tests, so what a new Android process would start without (the default
 * EventBus that the Application installs, the consent SDK's singleton state) is forgotten after
 * each test.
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

    /**
     * Behind the consent SDK's licence check: a validation stored a day ago, as the SDK stores one
     * after a good answer. Callers add their own settings and commit.
     */
    public static android.content.SharedPreferences.Editor behindTheLicenceCheck(android.content.Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("LR_appId", Long.toString(System.currentTimeMillis() - 86400000L));
    }

    @After
    public void forgetProcessState() throws Exception {
        forgetDefaultEventBus();
        forgetConsentSdk();
        // Nor does the app's consent handling know of a started SDK.
        com.jaldavia.app.ads.GdprConsentHandlingKt.setInitialized(false);
        com.jaldavia.app.ads.GdprConsentHandlingKt.setUpdatePending(false);
        com.jaldavia.app.ads.GdprConsentHandlingKt.getPendingCallbacks().clear();
        // No JobIntentService enqueuer bound to this test's JobScheduler.
        ((java.util.Map<?, ?>) staticField(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        // Nor a push debounce thread (Robolectric quits this test's loopers) or unposted notifications.
        staticField(com.jaldavia.app.fcm.PushNotificationsService.class, "debounceThread").set(null, null);
        ((android.util.SparseArray<?>) staticField(com.jaldavia.app.fcm.PushNotificationsService.class, "pendingNotifications").get(null)).clear();
    }

    /** As in a new process: no default EventBus yet, so the Application may install it again. */
    public static void forgetDefaultEventBus() throws Exception {
        Field defaultInstance = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    /**
     * As in a new process: the consent SDK's singleton holds no services, state or callbacks, its Room
     * database is closed and forgotten, and no TCF listener is registered.
     */
    public static void forgetConsentSdk() throws Exception {
        Object job = staticField(PrivacySdk.class, "fetchJob").get(null);
        if (job != null) ((kotlinx.coroutines.Job) job).cancel(null);
        for (Field f : PrivacySdk.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || f.getType() == String.class) continue;
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
        Field db = staticField(LRPrivacyManagerDatabase.class, "instance");
        if (db.get(null) != null) ((LRPrivacyManagerDatabase) db.get(null)).close();
        db.set(null, null);
        staticField(EventStatusListenerCommandHandler.class, "callbackList").set(null, new java.util.concurrent.ConcurrentHashMap<>());
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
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
