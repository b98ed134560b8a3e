/*
 * Follows the push path end to end under Robolectric. It covers the FCM token arriving,
 * registration and favourites posted to the stub server, incoming messages turned into
 * notifications, and the alerts account synced both ways. A shadow of the platform job scheduler
 * records every work item queued for PushNotificationsService. runQueuedWork replays those intents
 * through onHandleWork one at a time on a separate thread; widget jobs pass through untouched.
 * deliver fakes the FCM broadcast and the service binding so a message reaches
 * FCMMessagingService, collecting errors from any thread, while letDebouncesRun releases delayed
 * main-looper work and results are read back from the stub server over HTTP.
 */
package com.jaldavia.app.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.util.BackupAgent;
import com.jaldavia.app.util.FavoritesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import rx.plugins.RxJavaHooks;

/** FCM token, registration and subscriptions, notifications, the alerts service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.RecordingJobScheduler.class)
public class PushJobsTest extends WithStubServer {

    /** The job scheduler host: it keeps each enqueued work item's intent, as Android hands them to the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so the shadow instance Robolectric creates and the test share one list; it
         * outlives each test, which is why setUp clears it.
         */
        public static final List<Intent> work = new ArrayList<>();

        /**
         * Records only intents for PushNotificationsService, then delegates so the shadow still
         * schedules the job as usual.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Widget updates queued on the way belong to the widgets' own jobs.
            if (job.getService().getClassName().equals(PushNotificationsService.class.getName())) work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private Context app;
    private PushNotificationsService service;
    private NotificationManager notifications;
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the service is created, so work left by an earlier test is never replayed
        // here.
        RecordingJobScheduler.work.clear();
        service = Robolectric.buildService(PushNotificationsService.class).create().get();
        notifications = app.getSystemService(NotificationManager.class);
        // Saved because one test moves the default zone to New York; restoreZone puts it back for
        // the other tests.
        zone = TimeZone.getDefault();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** As the job scheduler does: the queued work runs on a worker thread, in order. */
    private List<String> runQueuedWork() throws Exception {
        List<String> actions = new ArrayList<>();
        // onHandleWork is not public, so it is reached by reflection, and setAccessible lifts the
        // access check.
        Method work = PushNotificationsService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // Takes items from the front, so they run in the order queued, and work queued while an
        // item runs is picked up by the same loop.
        while (!RecordingJobScheduler.work.isEmpty()) {
            Intent intent = RecordingJobScheduler.work.remove(0);
            actions.add(intent.getAction());
            // An exception thrown inside onHandleWork arrives wrapped in InvocationTargetException
            // and is rethrown as a RuntimeException on the worker thread, so it reaches the
            // default uncaught handler that deliver collects from.
            Thread worker = new Thread(() -> {
                try {
                    work.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            // Waiting for the thread to die before taking the next item keeps items from
            // overlapping.
            waitFor(() -> !worker.isAlive());
        }
        return actions;
    }

    /** Lets the debounced subscription sync (5 s) and notification posting (2 s) run. */
    private void letDebouncesRun() {
        // Six seconds covers the longer 5 s debounce with a second to spare; only tasks posted to
        // the main looper are advanced.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    private static JsonElement get(String path) throws Exception {
        // try-with-resources closes the stream even if parsing throws.
        try (InputStream in = new URL(server.getBaseUrl() + path).openStream()) {
            return JsonParser.parseReader(new java.io.InputStreamReader(in, "UTF-8"));
        }
    }

    private static void post(String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // getResponseCode sends the request and reads the status; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /** The alerts account's topics as "name[geo ids]", in the server's order. */
    private static String alertTopics(String guid) throws Exception {
        // Each topic becomes its name followed by its geo ids in brackets, so a topic with no
        // locations prints as, for example, warning[]; trim drops the last space.
        StringBuilder s = new StringBuilder();
        for (JsonElement t : get("/alerts.forecast.example/api/user/" + guid + "/service/svc-splash/topic").getAsJsonArray()) {
            s.append(t.getAsJsonObject().get("name").getAsString()).append(geoIds(t.getAsJsonObject().get("location"))).append(' ');
        }
        return s.toString().trim();
    }

    private static List<String> geoIds(JsonElement locations) {
        List<String> ids = new ArrayList<>();
        for (JsonElement l : locations.getAsJsonArray()) ids.add(l.getAsJsonObject().get("geoId").getAsString());
        return ids;
    }

    private List<String> local(String list) {
        // Each saved place of a favourites list as "id name", for example "2301 Köln", in the
        // list's order.
        return new FavoritesUtil(app, list).getLocations().stream().map(l -> l.id + " " + l.name).collect(Collectors.toList());
    }

    private static JaldaViaLocation place(String id, String name, double lat, double lon) {
        JaldaViaLocation l = new JaldaViaLocation();
        l.id = id;
        l.name = name;
        l.latitude = lat;
        l.longitude = lon;
        return l;
    }

    /**
     * FCM's delivery: Play services broadcasts the message to firebase-iid's receiver, which hands it
     * to the app's messaging service through the binding Android makes; an error on any thread on
     * the way would end the app.
     */
    private void push(String... keyValues) throws Exception {
        // Running the debounces after delivery means notifications posted after the 2 s delay are
        // in place before any assertion.
        deliver(keyValues);
        letDebouncesRun();
    }

    private void deliver(String... keyValues) throws Exception {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // keyValues alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) receive.putExtra(keyValues[i], keyValues[i + 1]);
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Robolectric does not bind services by itself; this registers a created
        // FCMMessagingService's binder for the MESSAGING_EVENT intent, so the receiver's bind
        // reaches it.
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, FCMMessagingService.class),
                Robolectric.buildService(FCMMessagingService.class, bind).create().get().onBind(bind));
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is kept and restored in finally, so errors are collected only
        // during this delivery.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            app.sendBroadcast(receive);
            // The broadcast is handled asynchronously; waiting for the first queued item shows the
            // message has reached the push service's queue.
            waitFor(() -> !RecordingJobScheduler.work.isEmpty());
            // Exactly one NOTIFY item per message; comparing string forms makes a mismatch list
            // every action queued.
            assertEquals("[com.jaldavia.app.NOTIFY]", runQueuedWork().toString());
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void newTokenRegistersAndPostsFavouritesWithTheirWindow() throws Exception {
        // The window is converted from local time, so a fixed zone makes the expected UTC times
        // computable below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        new FavoritesUtil(app, "splash").saveLocation(place("2101", "Amsterdam", 52.37, 4.89), false);
        new FavoritesUtil(app, "warning").saveLocation(place("2201", "Antwerpen", 51.22, 4.40), false);

        // A new token is stored and queues two items, checked in order: the token update, then the
        // subscription update.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-1");

        assertEquals("token-1", FCMMessagingService.getStoredToken(app));
        assertEquals("[com.jaldavia.app.UPDATE_TOKEN, com.jaldavia.app.UPDATE_SUBSCRIPTIONS]", runQueuedWork().toString());
        // The subscription sync is debounced by 5 s, so it runs only once the looper is advanced.
        letDebouncesRun();
        // push_id is read only after the work has run, because registration is what stores it.
        String pushId = PreferenceManager.getDefaultSharedPreferences(app).getString("push_id", null);
        // The server gets the subscriptions asynchronously; any error, such as a 404 before
        // registration lands, counts as not yet.
        waitFor(() -> {
            try {
                return get("/app.weather-service.example/subscriber/" + pushId + "/subscriptions")
                        .getAsJsonObject().getAsJsonArray("splash").size() > 0;
            } catch (Exception e) {
                return false;
            }
        });

        JsonObject registration = get("/app.weather-service.example/subscriber/" + pushId).getAsJsonObject();
        assertEquals("token-1", registration.get("token").getAsString());
        assertEquals("SPLASH", registration.get("app").getAsString());
        JsonObject subscriptions = get("/app.weather-service.example/subscriber/" + pushId + "/subscriptions").getAsJsonObject();
        JsonObject splash = subscriptions.getAsJsonArray("splash").get(0).getAsJsonObject();
        assertEquals("2101", splash.get("geoid").getAsString());
        // Local 07:00-23:00 in New York today, in UTC (12:00-04:00, or 11:00-03:00 in summer time).
        java.time.ZoneId newYork = java.time.ZoneId.of("America/New_York");
        // The end is compared as start plus 16 hours, which is 23:00 local, so a window that
        // crosses midnight in UTC still matches as a time of day.
        java.time.ZonedDateTime start = java.time.LocalDate.now(newYork).atTime(7, 0).atZone(newYork)
                .withZoneSameInstant(java.time.ZoneOffset.UTC);
        assertEquals(start.toLocalTime().toString(), splash.get("windowstart").getAsString());
        assertEquals(start.plusHours(16).toLocalTime().toString(), splash.get("windowend").getAsString());
        // The warning list is subscribed under its own key, apart from splash.
        assertEquals("2201", subscriptions.getAsJsonArray("warning").get(0).getAsJsonObject().get("geoid").getAsString());
    }

    @Test
    public void pushesShowRainMessageAndFloodOnTheirChannelsWithTheirTaps() throws Exception {
        // A rain push shows only for a place in the splash favourites, so 2101 is saved first.
        new FavoritesUtil(app, "splash").saveLocation(place("2101", "Amsterdam", 52.37, 4.89), false);

        push("type", "splash", "geoid", "2101", "time", "14:05");
        // Each type has its own notification id: 2000 for rain, 4000 for messages, 3000 for
        // floods.
        Notification rain = shadowOf(notifications).getNotification(2000);
        assertEquals("splash", rain.getChannelId());
        // The tap intent is read from the PendingIntent; resolving it checks that the manifest
        // maps SPLASH_ALARM to the splash map activity.
        Intent tap = shadowOf(rain.contentIntent).getSavedIntent();
        assertEquals("com.jaldavia.app.SPLASH_ALARM", tap.getAction());
        assertEquals("2101", ((JaldaViaLocation) tap.getParcelableExtra("location")).id);
        assertEquals("com.jaldavia.app.splash.GoogleMapsSplashActivity",
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        push("type", "message", "topic", "splash", "message", "Storm", "url", "https://x.example/a", "sound", "true");
        Notification message = shadowOf(notifications).getNotification(4000);
        assertEquals("message", message.getChannelId());
        assertNotNull("the sound flag arrives as the String \"true\"", notifications.getNotificationChannel("message").getSound());
        assertEquals("com.jaldavia.app.MESSAGE_ALARM", shadowOf(message.contentIntent).getSavedIntent().getAction());
        assertEquals("https://x.example/a", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("url"));

        // Cleared so the count below covers only what the flood push posts.
        notifications.cancelAll();
        push("type", "flood", "message", "High water");
        Notification flood = shadowOf(notifications).getNotification(3000);
        assertEquals("flood", flood.getChannelId());
        assertEquals("com.jaldavia.app.FLOOD_ALARM", shadowOf(flood.contentIntent).getSavedIntent().getAction());
        // Notifications already posted are not posted again with the next one.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void twoPushesWithinTheDelayBothShowThoughEachCameToANewServiceInstance() throws Exception {
        new FavoritesUtil(app, "splash").saveLocation(place("2101", "Amsterdam", 52.37, 4.89), false);
        // The looper is not advanced here, so the first notification's 2 s delay is still pending
        // when the second message comes in.
        deliver("type", "splash", "geoid", "2101", "time", "14:05");
        // The first work ended, so Android makes a new service for the next.
        service = Robolectric.buildService(PushNotificationsService.class).create().get();
        deliver("type", "flood", "message", "High water");
        // Both delays end here, and each notification is posted although the service instance was
        // replaced in between.
        letDebouncesRun();
        assertNotNull(shadowOf(notifications).getNotification(2000));
        assertNotNull(shadowOf(notifications).getNotification(3000));
    }

    @Test
    public void gatesDropOtherTopicsUnknownPlacesAndAllWhileDisabled() throws Exception {
        // No favourites are saved in this test: the message for topic flash is dropped, and so is
        // the rain push for 2102, an unknown place.
        push("type", "message", "topic", "flash", "message", "Other topic");
        push("type", "splash", "geoid", "2102", "time", "14:05");
        assertEquals(0, shadowOf(notifications).size());

        // A message with sound "false" still posts, but leaves the message channel without a
        // sound.
        push("type", "message", "topic", "splash", "message", "Quiet", "sound", "false");
        assertNull(notifications.getNotificationChannel("message").getSound());

        notifications.cancelAll();
        // commit writes the preference synchronously, before the push is handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_notifications", false).commit();
        push("type", "flood", "message", "High water");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void favouriteChangeMakesTheAlertsAccountAndItsServerStateComesBack() throws Exception {
        // The token's queued work runs later, in runQueuedWork, together with the favourites'
        // work.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-1");
        // The detail screen's favourite switch: every list, the push service told through flash.
        JaldaViaLocation rotterdam = place("2102", "Rotterdam", 51.92, 4.48);
        new FavoritesUtil(app, "my_locations").add(rotterdam);
        new FavoritesUtil(app, "splash").saveLocation(rotterdam, false);
        new FavoritesUtil(app, "flash").add(rotterdam);
        // Runs the token, subscription and favourite work in queue order; the debounce then lets
        // the alerts sync reach the server.
        runQueuedWork();
        letDebouncesRun();

        // The alerts account's guid and service id live in the preferences file named by
        // BackupAgent.
        android.content.SharedPreferences account = app.getSharedPreferences(BackupAgent.Companion.getPrefsName(), Context.MODE_PRIVATE);
        // Waits until the server holds all three topics: splash and flash with Rotterdam, and
        // warning with none.
        waitFor(() -> {
            try {
                return alertTopics(account.getString("guid", "")).equals("splash[2102] flash[2102] warning[]");
            } catch (Exception e) {
                return false;
            }
        });
        String guid = account.getString("guid", "");
        assertEquals("svc-splash", account.getString("service_id", null));
        assertEquals("[2102]", geoIds(get("/alerts.forecast.example/api/user/" + guid + "/location")).toString());
        assertEquals("splash[2102] flash[2102] warning[]", alertTopics(guid));

        // Another device of the account (its guid and service id come with the backup) changes them.
        post("/alerts.forecast.example/api/user/" + guid + "/location", "[{\"geoid\":\"2301\"},{\"geoid\":\"2102\"}]");
        // After this rewrite, splash covers 2301 only and flash covers both places.
        post("/alerts.forecast.example/api/user/" + guid + "/service/svc-splash/topic",
                "[{\"topicid\":\"t-splash\",\"name\":\"splash\",\"locations\":[\"2301\"]},"
                        + "{\"topicid\":\"t-flash\",\"name\":\"flash\",\"locations\":[\"2301\",\"2102\"]}]");
        // The next subscription update (as a background location update queues) brings them here.
        PushNotificationsService.enqueueSubscriptionUpdate(app);
        runQueuedWork();
        letDebouncesRun();
        // The local lists change asynchronously, so the wait is on their sizes; my_locations gains
        // 2301 ahead of Rotterdam, and splash drops Rotterdam.
        waitFor(() -> local("flash").size() == 2 && local("splash").size() == 1);
        assertEquals("[2301 Köln, 2102 Rotterdam]", local("my_locations").toString());
        assertEquals("[2301 Köln]", local("splash").toString());
        assertEquals("[2301 Köln, 2102 Rotterdam]", local("flash").toString());
    }

    @Test
    public void aFailedAlertsRequestEndsWithoutHangingOrCrashing() throws Exception {
        // A backed-up account the alerts server no longer knows: fetching its locations answers 404.
        app.getSharedPreferences(BackupAgent.Companion.getPrefsName(), Context.MODE_PRIVATE).edit()
                .putString("guid", "gone").putString("service_id", "svc-splash").commit();
        FavoritesUtil.clearDirty(); // as in a new process
        // Every Rx action scheduled is counted at its start and at its end, so equal counts mean
        // no action is still waiting on the failed request.
        AtomicInteger started = new AtomicInteger();
        AtomicInteger ended = new AtomicInteger();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // On a device an uncaught exception on any thread ends the app.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // finally counts the end even when the action throws.
        RxJavaHooks.setOnScheduleAction(action -> () -> {
            started.incrementAndGet();
            try {
                action.call();
            } finally {
                ended.incrementAndGet();
            }
        });
        try {
            Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-1");
            runQueuedWork();
            letDebouncesRun();
            // started > 0 keeps the wait from passing before any work is scheduled.
            waitFor(() -> started.get() > 0 && ended.get() == started.get());
            assertTrue(started.get() > 0);
            assertEquals("no request left waiting", started.get(), ended.get());
            assertEquals("[]", uncaught.toString());
        } finally {
            // reset removes the schedule hook, so later tests schedule as usual.
            RxJavaHooks.reset();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
