/*
 * Updates every flash widget from one shared list of lightning flashes. The list is fetched once
 * per job; then, for each widget, its chosen place is read back, the distance to the nearest flash
 * is computed and a layout is picked by that distance. Places are stored by
 * WidgetConfigurationActivity as Gson JSON, keyed by widget id, in a preferences file named after
 * FlashWidgetProvider. A place with id "current", or no stored place, resolves to LocationUtil's
 * saved location at update time. Work arrives through refresh and runs on JobIntentService's
 * worker thread, where blocking on the network is allowed.
 */
package com.jaldavia.app.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jaldavia.app.R;
import com.jaldavia.app.api.FlashRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.Flash;
import com.jaldavia.app.model.FlashResponse;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.Collections;
import java.util.List;

public class FlashWidgetUpdateService extends JobIntentService {
    /**
     * Returns the distance in km to the closest flash, or -1 when no location is known or the
     * list is empty.
     */
    private float nearestFlashDistance(List<Flash> flashes, JaldaViaLocation latLng) {
        if (latLng == null) {
            Log.w("FlashWidgetUpdate", "No known location");
            return -1;
        }

        if (flashes.isEmpty()) {
            return -1;
        }

        // distanceBetween writes metres into result[0]; one array is reused for every flash.
        float result[] = new float[1];

        // Starts above any real distance so the first flash always replaces it; the list is known
        // to be non-empty here.
        float nearestDistance = Float.MAX_VALUE;

        for (Flash flash : flashes) {
            Location.distanceBetween(latLng.latitude, latLng.longitude, flash.latitude, flash.longitude, result);
            if (result[0] < nearestDistance) {
                nearestDistance = result[0];
            }
        }

        // Metres to kilometres, e.g. flashes at 12500 m and 8200 m give 8.2.
        return nearestDistance / 1000;
    }

    /**
     * Blocks the worker thread until the request completes. Returns null on any error and an
     * empty list when the response holds no flashes.
     */
    private List<Flash> fetchFlashes() {
        // The future is both the success and the error listener, so get() either returns the
        // parsed response or throws with the request's error.
        RequestFuture<FlashResponse> future = RequestFuture.newFuture();
        final FlashRequest request = new FlashRequest(0L, future, future);
        GlobalRequestQueue.getInstance().add(request);

        FlashResponse flashes;
        try {
            // No timeout is given, so this waits as long as the queue takes to answer.
            flashes = future.get();
        } catch (Exception e) {
            Log.e("FlashWidgetUpdate", "Error refreshing widget", e);
            return null;
        }

        if (flashes.flashes == null) {
            // An empty list, unlike null, still updates the widgets, which then show the no-flash
            // text.
            return Collections.emptyList();
        }

        return flashes.flashes;
    }

    private void updateFlashWidget(int appWidgetId, float nearestFlashDistance, JaldaViaLocation latLng) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        int layout;

        // Bands on the kilometre value: negative (no place or no flashes) is safe, up to 10 is
        // danger, over 10 up to 30 is warning, and beyond 30 is safe again; e.g. 8.2 gives danger,
        // 25 warning, 31 safe.
        if (nearestFlashDistance < 0) {
            layout = R.layout.widget_flash_safe;
        } else if (nearestFlashDistance <= 10) {
            layout = R.layout.widget_flash_danger;
        } else if (nearestFlashDistance <= 30) {
            layout = R.layout.widget_flash_warning;
        } else {
            layout = R.layout.widget_flash_safe;
        }

        // Converted only for the displayed text; the bands above always use kilometres.
        double nearestFlashDistanceLocalized = UnitsUtil.distanceUnit.convert(nearestFlashDistance);

        RemoteViews widgetView = new RemoteViews(getPackageName(), layout);

        if (latLng != null) {
            widgetView.setTextViewText(R.id.location, latLng.name);
        }

        // -1 is the only negative value nearestFlashDistance returns, so this separates a measured
        // distance from no distance.
        if (nearestFlashDistance > -1) {
            widgetView.setTextViewText(R.id.alert_text, getString(R.string.flash_distance_widget, nearestFlashDistanceLocalized, getString(UnitsUtil.distanceUnit.getLabelRes())));
        } else {
            widgetView.setTextViewText(R.id.alert_text, getString(R.string.no_flash_detected));
        }

        Intent clickIntent = new Intent();
        clickIntent.setPackage(getPackageName());
        clickIntent.setAction("com.jaldavia.app.FLASH_ALARM");
        // When the place was resolved from "current", it carries that id again here, set in
        // onHandleWork before this call.
        clickIntent.putExtra("location", latLng);

        // The request code is per widget, e.g. widget 7 gives 4008, so each widget keeps its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces an older one so the new location extra is
        // used.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, appWidgetId + 4001, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        widgetView.setOnClickPendingIntent(R.id.flash_button, pendingIntent);

        manager.updateAppWidget(appWidgetId, widgetView);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            SharedPreferences preferences = getSharedPreferences(FlashWidgetProvider.class.getName(), Context.MODE_PRIVATE);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);

            List<Flash> flashes = fetchFlashes();

            // A failed fetch leaves every flash widget as it was.
            if (flashes == null) {
                return;
            }

            ComponentName cn = new ComponentName(this, FlashWidgetProvider.class);
            int []appWidgetIds = manager.getAppWidgetIds(cn);

            Gson gson = new Gson();

            for (final int appWidgetId : appWidgetIds) {
                String locationSerialized = preferences.getString(String.valueOf(appWidgetId), null);
                JaldaViaLocation location;
                boolean asCurrentLocation = false;

                // With no stored entry the widget follows the saved location, but
                // asCurrentLocation stays false, so its id is not rewritten.
                if (locationSerialized != null) {
                    location = gson.fromJson(locationSerialized, JaldaViaLocation.class);

                    if ("current".equals(location.id)) {
                        location = LocationUtil.getSavedLocation(this);
                        asCurrentLocation = true;
                    }
                } else {
                    location = LocationUtil.getSavedLocation(this);
                }

                // The distance uses the resolved coordinates and is measured before the id is
                // overwritten.
                float nearestFlashDistance = nearestFlashDistance(flashes, location);

                // Restores the "current" marker on the resolved place so the location put into the
                // click intent still carries it.
                if (asCurrentLocation && location != null) {
                    location.id = "current";
                }

                updateFlashWidget(appWidgetId, nearestFlashDistance, location);
            }
        } catch (Throwable t) {
            // A failure anywhere, including partway through the loop, ends the job for the
            // remaining widgets and is only recorded.
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    public static void refresh(Context context) {
        try {
            // Job id 1004 is fixed for this class, apart from the other widget jobs (1002, 1003).
            JobIntentService.enqueueWork(context, FlashWidgetUpdateService.class, 1004, new Intent());
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
