/*
 * Runs three kinds of queued work, each started through enqueueWork under the shared job id 1001
 * and routed by action in onHandleWork. A token update registers the device with the push server
 * through a blocking Volley future and stores the returned "push_id" in default SharedPreferences.
 * A subscription update is delayed by 5 seconds on a shared HandlerThread and then sends the
 * splash and warning favourites, registering first if no "push_id" exists yet. A notify job turns
 * an FCM data bundle into a notification chosen by its "type". Built notifications wait in a
 * static map and are posted together on the main thread once 2 seconds pass with no new one.
 */
package com.jaldavia.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaldavia.app.R;
import com.jaldavia.app.api.PushRegistrationRequest;
import com.jaldavia.app.api.SubscriptionsRequest;
import com.jaldavia.app.appwidget.FlashWidgetUpdateService;
import com.jaldavia.app.appwidget.SplashWidgetUpdateService;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.JaldaviaSubscriptions;
import com.jaldavia.app.model.PushRegistration;
import com.jaldavia.app.model.PushRegistrationResponse;
import com.jaldavia.app.model.Subscription;
import com.jaldavia.app.settings.SettingsActivity;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.util.PushServerSubscriber;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Handles push registration, subscription synchronization and the display of
 * received push notifications (splash, message, flood).
 *
 * Notification sound or vibration is enabled based on the settings.
 */
public class PushNotificationsService extends JobIntentService {

    /**
     * Static main-thread handler used only to post notifications after a delay; because
     * removeCallbacksAndMessages(null) is called on it, each new notification cancels the post
     * that is still waiting.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by the first scheduleSubscriptionUpdate call and kept in a static field, so
     * every later service instance reuses its looper.
     */
    private static HandlerThread debounceThread;
    /**
     * Per-instance handler on debounceThread's looper; removeCallbacksAndMessages on it cancels
     * only runnables that this same instance posted.
     */
    private Handler debounceHandler;
    /**
     * Notifications waiting to be posted, keyed by notification id, so a later notification with
     * the same id replaces one not yet posted. It is filled on the work thread and drained on the
     * main thread, hence every access locks on it.
     */
    private static final SparseArray<Notification> pendingNotifications = new SparseArray<>();

    /**
     * Handle GCM/FCM notification intents
     */
    private void handleNotifyIntent(final Intent intent) {
        // The notifications setting gates every push type; when it is off the bundle is dropped
        // without any work.
        if (!SettingsActivity.isNotificationsEnabled(this)) {
            return;
        }

        // Every value reaches here as a String, because onMessageReceived copies the FCM data map
        // into the Bundle with putString.
        final String type = intent.getStringExtra("type");
        final String previousSubscriptionType = intent.getStringExtra("topic");

        if ("splash".equals(type)) {
            handleSplashIntent(intent);
            return;
        }
        // A "message" push is shown only when its "topic" is "splash"; for "news", shouldNotify
        // always returns false.
        if ("message".equals(type) || "news".equals(type)) {
            if (shouldNotify(type, previousSubscriptionType)) {
                handleMessageIntent(intent);
            }
            return;
        }
        // Warning pushes are consumed here and produce no notification.
        if ("warning".equals(type)) {
            return;
        }
        if ("flash".equals(type)) {
            handleFlashIntent(intent);
            return;
        }
        // A missing or unknown type falls through every check and nothing happens.
        if ("flood".equals(type)) {
            handleFloodIntent(intent);
        }
    }

    private void handleFlashIntent(Intent intent) {
    }

    private void handleFloodIntent(Intent intent) {
        // Flood pushes use notification id 3000, which showNotification maps to the "flood"
        // channel, and the splash sound settings, because getDefaultSoundUri is passed true.
        final String message = intent.getStringExtra("message");

        final Intent alarmIntent = new Intent();
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        alarmIntent.setPackage(getPackageName());
        alarmIntent.setAction("com.jaldavia.app.FLOOD_ALARM");
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 3000, so a tap
        // always opens the activity with the newest intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 3000, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        showNotification(
                3000,
                R.drawable.ic_flood_normal,
                getString(R.string.push_flood_title),
                message,
                pendingIntent,
                getDefaultSoundUri(true),
                0);
        // The widget is refreshed right away, while the notification itself is only posted after
        // showNotification's 2 second delay.
        FlashWidgetUpdateService.refresh(this);
    }

    private void handleMessageIntent(final Intent intent) {
        // The push's url, title and message are copied into the intent that a tap starts; id 4000
        // maps to the "message" channel.
        final String message = intent.getStringExtra("message");

        final Intent alarmIntent = new Intent();
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        alarmIntent.setPackage(getPackageName());
        alarmIntent.setAction("com.jaldavia.app.MESSAGE_ALARM");
        alarmIntent.putExtra("url", intent.getStringExtra("url"));
        alarmIntent.putExtra("title", intent.getStringExtra("title"));
        alarmIntent.putExtra("message", message);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 4000, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // A sound is used only when the push's "sound" value (copied as a String) is "true".
        Uri sound = Boolean.parseBoolean(intent.getStringExtra("sound")) ? getDefaultSoundUri(true) : null;

        showNotification(
                4000,
                R.drawable.ic_notification,
                getString(R.string.push_message_title),
                message,
                pendingIntent,
                sound,
                0);
    }

    private void handleSplashIntent(final Intent intent) {

        // The push's "geoid" must match a splash favourite, or the saved GPS location when
        // "current" is a favourite; otherwise nothing is shown.
        final JaldaViaLocation location = findLocation(intent, new FavoritesUtil(this, "splash"));
        if (location == null) return;

        // A text sent with the push wins; otherwise it is built from "time" and the location name,
        // and a push with neither is dropped.
        String message = intent.getStringExtra("message");
        if (message == null) {
            final String time = intent.getStringExtra("time");
            if (time == null) return;

            message = getString(R.string.push_rain_expected, location.name, time);
        }

        final Intent alarmIntent = new Intent();
        alarmIntent.setPackage(getPackageName());
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        alarmIntent.setAction("com.jaldavia.app.SPLASH_ALARM");
        alarmIntent.putExtra("location", location);

        // The request code differs per location, for example id "123" gives 2123, so each location
        // keeps its own PendingIntent. Integer.valueOf throws NumberFormatException for an id that
        // is not a decimal number. The notification id stays 2000, so a newer splash replaces the
        // one already shown.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 2000 + Integer.valueOf(location.id), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Uses the rain image as the Wear OS background, unlike the message and flood
        // notifications, which pass 0.
        showNotification(
                2000,
                R.drawable.ic_stat_splash,
                getString(R.string.push_splash_title),
                message,
                pendingIntent,
                getDefaultSoundUri(true),
                R.raw.wear_background_rain);
        SplashWidgetUpdateService.enqueueUpdate(this);
    }

    public static void enqueueNotify(Context context, Bundle data) {
        // The bundle's entries become the intent's extras, which handleNotifyIntent reads back
        // with getStringExtra.
        enqueueWork(context, "com.jaldavia.app.NOTIFY", data);
    }

    /**
     * Register bundle with the server
     *
     * @return Returns stored remote id or null if the registration failed
     */
    private String registerPushId(String uniqueId, String storedToken) {

        // Called with a null uniqueId from getPushId for a first registration and with the stored
        // "push_id" for a token update. future.get() blocks, so this must run on a background
        // thread such as the JobIntentService worker or debounceThread.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final PushRegistration pushRegistration = new PushRegistration();
        pushRegistration.device = Build.MODEL;
        pushRegistration.app = "SPLASH";
        pushRegistration.language = Locale.getDefault().getLanguage();
        pushRegistration.os = "" + Build.VERSION.SDK_INT;
        pushRegistration.platform = "Android";
        pushRegistration.timezone = TimeZone.getDefault().getID();
        pushRegistration.token = storedToken;
        pushRegistration.id = uniqueId;

        String units = prefs.getString("unit_distance", "metric");
        // Metric is 1 when "unit_distance" is "metric" or unset (the default is "metric"); any
        // other value gives 0.
        pushRegistration.metric = units.equals("metric") ? 1 : 0;
        pushRegistration.version = "1.5.6";

        // The future serves as both the success and the error listener; get() waits with no
        // timeout until Volley delivers either one.
        final RequestFuture<PushRegistrationResponse> future = RequestFuture.newFuture();
        PushRegistrationRequest request = new PushRegistrationRequest(pushRegistration, future, future);
        GlobalRequestQueue.getInstance().add(request);

        try {
            // Storing the id under "push_id" is what lets getPushId and the UPDATE_TOKEN branch
            // skip a fresh registration later.
            PushRegistrationResponse response = future.get();

            // Store retrieved server side ID
            prefs.edit().putString("push_id", response.id).apply();

            return response.id;

        } catch (Exception e) {
            // On any failure "push_id" is left unchanged and null is returned; errors thrown while
            // reporting to Crashlytics are swallowed so they cannot escape the worker.
            Log.e("PushNotifications", "Error subscribing to the push server", e);
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("FCM-Token", storedToken);
                FirebaseCrashlytics.getInstance().setCustomKey("Push-Id", uniqueId);
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                // Ignore failures while reporting
            }
        }

        return null;
    }

    /**
     * Sync the favorite types with the server
     */
    private void updateSubscriptions() {

        // Runs on debounceThread. Without a stored FCM token nothing is sent, not even a
        // registration.
        final String storedToken = FCMMessagingService.getStoredToken(this);
        if (storedToken == null) {
            Log.e("PushNotifications", "No GCM registration id!");
            return;
        }

        // Create subscription list
        new FavoritesUtil(this, "flash");
        final FavoritesUtil splash = new FavoritesUtil(this, "splash");
        final FavoritesUtil warning = new FavoritesUtil(this, "warning");

        // Without a push ID there is nothing to update
        final String remoteId = getPushId(storedToken);
        // getPushId may itself block on a registration request; if that fails, the subscription
        // update is abandoned until the next time it is enqueued.
        if (remoteId == null) {
            return;
        }

        // Updating subscriptions
        final JaldaviaSubscriptions subscription = new JaldaviaSubscriptions();
        // Only the splash and warning lists are sent; an empty favourites list is sent as an empty
        // list rather than skipped.
        subscription.splash = buildSubscriptions(splash);
        subscription.warning = buildSubscriptions(warning);

        // Blocks until the server answers. A failure is logged and reported, and the alerts
        // subscription below still runs either way.
        final RequestFuture<Void> future = RequestFuture.newFuture();
        Request request = new SubscriptionsRequest(remoteId, subscription, future, future);
        GlobalRequestQueue.getInstance().add(request);

        try {
            // Wait for the request to complete
            future.get();
        } catch (Exception e) {
            Timber.e("Failed to update subscriptions, request: " + request.getUrl(), e);
            FirebaseCrashlytics.getInstance().log("Failed to update subscriptions, request: " + request.getUrl());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The alerts service follows the same favourites (PushServer pushes them while FavoritesUtil is dirty).
        PushServerSubscriber.INSTANCE.subscribe(this, () -> Timber.d("favourites changed on the alerts server"));
    }

    /**
     * Repeated UPDATE_SUBSCRIPTIONS work on the same instance collapses into one call. For
     * example, requests at t=0s and t=3s produce a single updateSubscriptions at t=8s. The
     * runnable runs on debounceThread after onHandleWork has already returned.
     */
    private void scheduleSubscriptionUpdate() {
        // The thread is created once per process and shared by all service instances.
        if (debounceHandler == null) {
            if (debounceThread == null) {
                // Create a new thread for the debouncer
                debounceThread = new HandlerThread("registrationDebounceThread");
                debounceThread.start();
            }
            debounceHandler = new Handler(debounceThread.getLooper());
        }

        // Clears the previously scheduled update so the 5 second wait restarts from this request.
        debounceHandler.removeCallbacksAndMessages(null);
        debounceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSubscriptions();
            }
        }, 5000);
    }

    /**
     * Enqueue topic synchronization
     *
     * @param context
     */
    public static void enqueueSubscriptionUpdate(Context context) {
        // No extras are needed; the action alone selects the branch in onHandleWork.
        enqueueWork(context, "com.jaldavia.app.UPDATE_SUBSCRIPTIONS", null);
    }

    /**
     * Enqueue an GCM/FCM registration ID update
     *
     * @param context
     */
    public static void enqueueTokenUpdate(Context context) {
        // The token is not passed along; the handler reads it again from preferences when the job
        // runs.
        enqueueWork(context, "com.jaldavia.app.UPDATE_TOKEN", null);
    }

    /**
     * On Android O and later, calling this for an existing channel id keeps the channel's original
     * sound and importance, so the sound passed when the channel is first created is the one that
     * sticks.
     */
    @RequiresApi
    public static void createNotificationChannel(NotificationManager notificationManager,
                                                 Uri sound, String channelId, String channelName) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setShowBadge(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(sound, audioAttributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    @RequiresApi
    public static void createSplashChannel(Context context) {
        // Creates the same "splash" channel id that showNotification uses for id 2000, with the
        // splash sound chosen by resolveSoundUri.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri sound = resolveSoundUri(context, true);

        String id = "splash";
        String name = context.getString(R.string.push_splash_title);

        createNotificationChannel(notificationManager, sound, id, name);
    }

    @RequiresApi
    public static void createChannels(Context context) {
    }

    private static void enqueueWork(Context context, String action, Bundle data) {
        // Every action shares job id 1001; JobIntentService requires one id per service class, and
        // the action is what distinguishes the work.
        Intent i = new Intent(context, PushNotificationsService.class)
                .setAction(action);
        if (data != null) {
            i.putExtras(data);
        }
        JobIntentService.enqueueWork(context, PushNotificationsService.class, 1001, i);
    }

    /**
     * Get location instance based on geoId
     */
    private JaldaViaLocation findLocation(final Intent intent, final FavoritesUtil util) {
        // Find location by geoId
        final String geoId = intent.getStringExtra("geoid");
        // Looks up the favourite first. The saved GPS location is a fallback used only when
        // "current" is among the favourites and its id equals the pushed geoId.
        final JaldaViaLocation currentLocation = LocationUtil.getSavedLocation(this);

        JaldaViaLocation location = util.getLocation(geoId);

        if (location == null && util.getLocation("current") != null) {
            if (currentLocation != null && currentLocation.id.equals(geoId)) {
                location = currentLocation;
            }
        }
        return location;
    }

    private String getPushId(String storedToken) {
        // First, check whether this device is already registered
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored id means an earlier registration succeeded; otherwise a blocking registration
        // is attempted, which returns null on failure.
        String remoteId = prefs.getString("push_id", null);
        if (remoteId == null) {
            remoteId = registerPushId(null, storedToken);
        }
        return remoteId;
    }

    /**
     * If sound is activated, return a URI which plays the selected ringtone (default or custom sound).
     */
    private static Uri resolveSoundUri(Context context, final boolean splash) {
        // Make sure that the splash ringtones are installed on the device
        SettingsActivity.installSplashRingtone(context);

        // Three outcomes: the bundled raw sound named "splash" or "flash" when the default-sound
        // setting is on (its own default is true); the system notification sound when no custom
        // ringtone is stored; and null, meaning silence, when the stored ringtone is an empty
        // string.
        Uri soundUri = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useDefaultSound = prefs.getBoolean(splash ? "default_splash_sound" : "default_flash_sound", true);

        String sound = null;
        if (useDefaultSound) {
            // Use the bundled ringtone
            String alarm = splash ? "splash" : "flash";
            sound = "android.resource://" + context.getPackageName() + "/raw/" + alarm;
        } else {
            // Get the custom ringtone
            sound = prefs.getString(splash
                    ? "notifications_new_message_ringtone_splash"
                    : "notifications_new_message_ringtone_flash", null);
        }

        if (sound == null) {
            // Get the default ringtone
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (!"".equals(sound)) {
            // An empty value means no sound at all
            soundUri = Uri.parse(sound);
        }

        return soundUri;
    }

    private Uri getDefaultSoundUri(boolean splashAlert) {
        // The base context is passed because resolveSoundUri is static and also serves
        // createSplashChannel, which has no service instance.
        return resolveSoundUri(getBaseContext(), splashAlert);
    }

    /**
     * Return a list of subscriptions for every available location
     */
    private List<Subscription> buildSubscriptions(final FavoritesUtil util) {

        // The saved GPS location, or the cached one when none is saved, replaces the "current"
        // placeholder favourite; if neither exists that entry is skipped.
        final JaldaViaLocation gpsLocation = LocationUtil.getSavedLocation(this);
        final List<JaldaViaLocation> favorites = util.getLocations();

        // An empty favourites list yields an empty list, which the caller still sends to the
        // server.
        if (favorites.isEmpty()) {
            // There are no locations
            return Collections.emptyList();
        }

        final List<Subscription> subscriptions = new ArrayList<>(favorites.size());

        final boolean allDay = SettingsActivity.isNightNotificationsEnabled(this);

        for (JaldaViaLocation location : favorites) {

            if (location == null) continue;

            if (location.id.equals("current")) {

                // If there is a GPS location available, use that.
                if (gpsLocation != null) {
                    location = gpsLocation;
                } else {
                    location = LocationUtil.getCachedLocation();
                }

                if (location == null) {
                    // No location available at all
                    continue;
                }
            }

            final Subscription subscription = new Subscription();
            subscription.geoId = location.id;
            subscription.location = location.name;
            subscription.lat = location.latitude;
            subscription.lon = location.longitude;

            if (allDay) {
                // Equal start and end times are sent when night notifications are enabled, for an
                // all-day window.
                subscription.windowStart = "00:00";
                subscription.windowEnd = "00:00";
            } else {
                // Calculate start and end of day
                long offset = (long) TimeZone.getDefault().getOffset(System.currentTimeMillis());
                // Integer division truncates, so a +5:30 zone counts as +5 and a -3:30 zone as -3.
                int offsetInHour = (int) (offset / 1000 / 60 / 60);

                // The local 07:00 to 23:00 window is converted to UTC hours. At offset +2 this
                // gives 05:00 to 21:00. At offset +10, 7-10 is -3, and (-3 % 24 + 24) % 24 is 21,
                // so the start is 21:00; the double modulo keeps a negative result in 0 to 23.
                subscription.windowStart = String.format("%02d:00", ((7 - offsetInHour) % 24 + 24) % 24);
                subscription.windowEnd = String.format("%02d:00", ((23 - offsetInHour) % 24 + 24) % 24);
            }

            // Copies the location's warningId unchanged into the subscription.
            subscription.locationTargetting = location.warningId;

            subscriptions.add(subscription);
        }

        return subscriptions;
    }

    /**
     * Check whether a notification should be shown for the provided
     * notification type and topic
     *
     * @return true if it's ok to show a notification
     */
    private boolean shouldNotify(String type, String previousSubscriptionType) {
        // News pushes are never shown; other types pass only when the push's topic is "splash".
        if ("news".equals(type)) {
            return false;
        }

        return "splash".equals(previousSubscriptionType);
    }

    private void applyWearBackground(NotificationCompat.Builder builder, @RawRes int background) {
        // inScaled = false decodes the image at its stored size without density scaling. Any
        // Throwable, including an out-of-memory error, leaves the extender without a background,
        // but it is still attached to the builder.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        try {
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), background, options);
            wearableExtender.setBackground(backgroundBitmap);
        } catch (Throwable t) {
            // Do not apply background if it fails to be loaded
        }

        builder.extend(wearableExtender);
    }

    /**
     * Handle queued work
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Each branch handles one action; an intent with any other action is ignored.
        if ("com.jaldavia.app.UPDATE_SUBSCRIPTIONS".equals(intent.getAction())) {
            scheduleSubscriptionUpdate();
            return;
        }
        if ("com.jaldavia.app.UPDATE_TOKEN".equals(intent.getAction())) {
            // Passing the stored "push_id" re-registers under the existing server id with the
            // current token; before any successful registration it is null.
            final String storedToken = FCMMessagingService.getStoredToken(this);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String remoteId = prefs.getString("push_id", null);
            registerPushId(remoteId, storedToken);
            return;
        }
        if ("com.jaldavia.app.NOTIFY".equals(intent.getAction())) {
            handleNotifyIntent(intent);
        }
    }

    private void showNotification(
            final int id,
            final int icon,
            final String title,
            final String text,
            final PendingIntent pendingIntent,
            final Uri soundUri,
            @RawRes final int wearOsBackground) {

        // The id picks both the channel and the notification id, so each notification type
        // replaces its own earlier notification instead of stacking.
        String channelName, channelId;

        switch (id) {
            case 1000:
                channelName = getString(R.string.pref_flash);
                channelId = "flash";
                break;
            case 2000:
                channelName = getString(R.string.pref_splash);
                channelId = "splash";
                break;
            case 3000:
                channelName = getString(R.string.push_flood_title);
                channelId = "flood";
                break;
            case 4000:
                channelName = getString(R.string.push_message_title);
                channelId = "message";
                break;
            case 5000:
                channelName = getString(R.string.pref_weather_alarm);
                channelId = "warning";
                break;
            default:
                channelName = getString(R.string.notifications);
                channelId = "notifications";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);

        // With a null sound the builder keeps its default, and on Android O and later the channel
        // is created with no sound.
        if (soundUri != null) {
            builder.setSound(soundUri);
        }

        if (wearOsBackground > 0) {
            applyWearBackground(builder, wearOsBackground);
        }

        // Vibrate unless disabled in the settings
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifications_new_message_vibrate", true)) {
            // Only vibration is set as a default; this replaces no sound because the sound, when
            // present, was set explicitly above.
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later; the channel is (re)created on every
        // notification before it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager, soundUri, channelId, channelName);
        }

        Notification notification = builder.build();
        synchronized (pendingNotifications) {
            // A second notification with the same id before the flush overwrites the first one,
            // which is then never posted.
            pendingNotifications.put(id, notification);
        }

        // Debounce posting: all pending notifications are posted together after a short delay
        mainHandler.removeCallbacksAndMessages(null);
        // Each call restarts the 2 second timer, so notifications built close together are posted
        // in one batch. For example, a flood at t=0s and a message at t=1.5s are both posted at
        // t=3.5s. The map is cleared after posting so nothing is shown twice.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingNotifications) {
                    for (int i = 0; i < pendingNotifications.size(); i++) {
                        final int key = pendingNotifications.keyAt(i);
                        final Notification n = pendingNotifications.valueAt(i);
                        notificationManager.notify(key, n);
                    }
                    pendingNotifications.clear();
                }
            }
        }, 2000);
    }
}
