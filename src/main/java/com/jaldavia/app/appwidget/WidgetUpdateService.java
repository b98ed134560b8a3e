/*
 * Runs a widget update as a foreground service; BaseWeatherWidgetProvider uses it when the app is
 * in the background. startWithIntent starts it only if a widget exists, copying the caller's
 * action and extras. onHandleIntent enters the foreground with a low-importance notification,
 * refreshes the saved location from the device when no fixed location is used, then passes the
 * intent to WidgetUpdater. The location comes from waiting briefly for one fused-location
 * callback, and a move of more than 1 km triggers a reverse lookup that replaces the saved
 * location.
 */
package com.jaldavia.app.appwidget;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.jaldavia.app.R;
import com.jaldavia.app.api.LocationByLatLonSearchRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class WidgetUpdateService extends IntentService {
    public WidgetUpdateService() {
        super("Widget");
    }

    private Notification createNotification() {
        // This channel id must match the channel created below for API 26 and up.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "notifications");

        b.setSmallIcon(R.drawable.ic_notification);
        b.setContentTitle("Updating widgets");
        b.setColor(getResources().getColor(R.color.colorPrimary));
        b.setSound(null);

        // Notification channel is required from Android O on
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("notifications"
                                                                  , getString(R.string.widgets)
                                                                  , NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        return b.build();
    }

    @Nullable
    private android.location.Location requestCurrentLocation(FusedLocationProviderClient client) {
        // Either permission is enough; with neither, the caller goes on with null, as if no fix
        // had arrived.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // Counts down on the first callback. This worker thread waits on it while the callback
        // runs on the main looper, so neither blocks the other.
        final CountDownLatch latch = new CountDownLatch(1);

        LocationRequest request = new LocationRequest();
        request.setFastestInterval(1000);
        request.setSmallestDisplacement(500);
        request.setInterval(60 * 60 * 1000);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        final android.location.Location[] location = {null};
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result != null) {
                    location[0] = result.getLastLocation();
                }

                latch.countDown();
            }
        };

        client.requestLocationUpdates(request, callback, Looper.getMainLooper());

        try {
            // Waits at most 5 s; on timeout location[0] is still null and null is returned.
            latch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs in every case, so the callback never outlives this call.
        client.removeLocationUpdates(callback);

        return location[0];
    }

    public static void start(Context context) {
        startWithIntent(context, null);
    }

    public static void startWithIntent(Context context, @Nullable Intent i) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        List<Integer> appWidgetIds = WidgetUpdater.getAllWidgetIds(context, manager);

        // With no widgets no service is started, so no foreground notification appears.
        if (appWidgetIds.size() == 0) {
            return;
        }

        Intent service = new Intent(context, WidgetUpdateService.class);

        if (i != null) {
            service.setAction(i.getAction());

            if (i.getExtras() != null) {
                service.putExtras(i.getExtras());
            }
        }

        // From API 26 a background start must go through startForegroundService and then call
        // startForeground, which onHandleIntent does first.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // Comes before the slow location and network work, to meet the startForeground deadline
        // that startForegroundService sets.
        startForeground(6000, createNotification());

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        LocationUtil locationUtil = new LocationUtil(getApplicationContext());

        if (!locationUtil.isUsingFixedLocation()) {
            android.location.Location location = requestCurrentLocation(client);

            JaldaViaLocation savedLocation = LocationUtil.getSavedLocation(this);

            // e.g. a fix 1500 m from the saved place triggers a lookup, 800 m does not. With no
            // saved place and no fix, the branch is entered but nothing happens.
            if (savedLocation == null     // first run, but no location saved
                || (location != null && location.distanceTo(savedLocation.toLocation()) > 1000)) {    //have new location
                Timber.d("new location: " + location);

                if (location != null) {
                    RequestFuture<JaldaViaLocation> future = RequestFuture.newFuture();
                    final LocationByLatLonSearchRequest request
                        = new LocationByLatLonSearchRequest(location, future, future);
                    GlobalRequestQueue.getInstance().add(request);

                    try {
                        JaldaViaLocation newLocation = future.get();
                        // The looked-up place gets the device's own coordinates before saving, so
                        // the next distance check measures from where the device was.
                        newLocation.latitude = location.getLatitude();
                        newLocation.longitude = location.getLongitude();

                        locationUtil.saveLocation(newLocation);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs on every path, even with no fix or a failed lookup.
        new WidgetUpdater(this).handleIntent(i);
    }
}
