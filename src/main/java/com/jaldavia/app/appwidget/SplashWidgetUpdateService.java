/*
 * Draws a precipitation chart for each splash widget, with one request per widget for its own
 * place. onHandleWork first maps each widget id to its stored place (Gson JSON in a preferences
 * file named after SplashWidgetProvider, falling back to LocationUtil's saved location). It then
 * resolves "current" places, fetches a Splash for each one and hands it to updateSplashWidget.
 * That method lays out the widget layout offscreen with a FluidPrecipChart in place of its second
 * child, renders the chart into a bitmap and sends it with time labels through RemoteViews.
 * Widgets with no place, a failed fetch or no precipitation data keep their previous content.
 */
package com.jaldavia.app.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.app.JobIntentService;

import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jaldavia.app.R;
import com.jaldavia.app.api.SplashRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.Splash;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;
import com.jaldavia.app.widget.FluidPrecipChart;

import java.util.Map;

public class SplashWidgetUpdateService extends JobIntentService {
    /**
     * Returns null for a null location or any request error, and blocks the worker thread until
     * the response arrives; the caller skips the widget on null.
     */
    private Splash fetchSplash(JaldaViaLocation location) {
        if (location == null) {
            return null;
        }

        RequestFuture<Splash> future = RequestFuture.newFuture();
        final SplashRequest request = new SplashRequest(location, future, future);

        GlobalRequestQueue.getInstance().add(request);

        try {
            return future.get();
        } catch (Exception e) {
            Log.e("SplashWidgetUpdate", "Error refreshing widget", e);
        }

        return null;
    }

    public static void enqueueUpdate(Context context) {
        try {
            // Fixed job id 1003, shared by every enqueue of this service; a failure to enqueue is
            // recorded, not thrown.
            JobIntentService.enqueueWork(context, SplashWidgetUpdateService.class, 1003, new Intent());
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    private void updateSplashWidget(int appWidgetId, JaldaViaLocation location, Splash splash) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // Guards the index lookups for the time labels below; an empty set leaves the widget
        // untouched.
        if (splash.precip == null || splash.precip.isEmpty()) {
            Log.w("SplashWidgetUpdate", "Emtpy data set");
            return;
        }

        AppWidgetProviderInfo providerInfo = manager.getAppWidgetInfo(appWidgetId);

        RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.widget_splash);

        // A custom chart view cannot travel through RemoteViews, so the same layout is inflated as
        // a real view tree, laid out and drawn here, and only the bitmap is sent.
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.widget_splash, null, false);
        FluidPrecipChart fluidPrecipChart = new FluidPrecipChart(this);

        LinearLayout.LayoutParams params;
        // The chart is as wide as the widget's minimum width and half as tall, e.g. minWidth 250
        // gives 250 by 125.
        params = new LinearLayout.LayoutParams(providerInfo.minWidth, (int)(providerInfo.minWidth * 0.5f));

        fluidPrecipChart.setLayoutParams(params);
        fluidPrecipChart.setShowNow(false);
        fluidPrecipChart.setTextSize(getResources().getDimension(R.dimen.splash_widget_text_size));

        // Replaces the child at index 1 of the inflated root, so the layout must keep that slot
        // for the chart.
        root.removeViewAt(1);
        root.addView(fluidPrecipChart, 1);
        // Three passes: unconstrained, then capped at the widget's minimum size, then fixed to the
        // size that came out, so layout() below receives exact bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(providerInfo.minWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(providerInfo.minHeight, View.MeasureSpec.UNSPECIFIED));
        root.measure(View.MeasureSpec.makeMeasureSpec(providerInfo.minWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(providerInfo.minHeight, View.MeasureSpec.AT_MOST));
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        // Layout gives the chart the width and height the bitmap below needs; a zero size makes
        // createBitmap throw, and onHandleWork records that.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());

        fluidPrecipChart.setPrecipitation(splash.precip);

        Bitmap bitmap = Bitmap.createBitmap(fluidPrecipChart.getWidth(), fluidPrecipChart.getHeight(), Bitmap.Config.ARGB_8888);
        fluidPrecipChart.draw(new Canvas(bitmap));

        widgetView.setImageViewBitmap(R.id.precip_chart, bitmap);

        Intent clickIntent = new Intent();
        clickIntent.setPackage(getPackageName());
        clickIntent.setAction("com.jaldavia.app.SPLASH_ALARM");
        clickIntent.putExtra("location", location);

        // The request code is per widget, e.g. widget 7 gives 4007. FLAG_CANCEL_CURRENT replaces
        // an older intent so the new location extra is used.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, appWidgetId + 4000, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        widgetView.setOnClickPendingIntent(R.id.precip_chart, pendingIntent);

        // Labels come from the first, middle and last entries: 25 entries give indices 0, 12 and
        // 24, and one entry gives 0 three times.
        widgetView.setTextViewText(R.id.precip_time_first,  splash.precip.get(0).getTime());
        widgetView.setTextViewText(R.id.precip_time_center,  splash.precip.get(splash.precip.size() / 2).getTime());
        widgetView.setTextViewText(R.id.precip_time_last,  splash.precip.get(splash.precip.size() - 1).getTime());
        // location is non-null here, because fetchSplash returns null for a null location and such
        // widgets are skipped.
        widgetView.setTextViewText(R.id.button_title, location.name);

        manager.updateAppWidget(appWidgetId, widgetView);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            SharedPreferences preferences = getSharedPreferences(SplashWidgetProvider.class.getName(), Context.MODE_PRIVATE);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);

            ComponentName cn = new ComponentName(this, SplashWidgetProvider.class);
            int []appWidgetIds = manager.getAppWidgetIds(cn);

            // Only widgets with a place get an entry; the rest are never fetched or redrawn.
            Map<Integer, JaldaViaLocation> locations = new ArrayMap<>(appWidgetIds.length);
            Gson gson = new Gson();
            for (final int appWidgetId : appWidgetIds) {
                String locationSerialized = preferences.getString(String.valueOf(appWidgetId), null);
                JaldaViaLocation location;

                if (locationSerialized != null) {
                    location = gson.fromJson(locationSerialized, JaldaViaLocation.class);
                } else {
                    location = LocationUtil.getSavedLocation(this);
                }

                if (location != null) {
                    locations.put(appWidgetId, location);
                }
            }

            for (Map.Entry<Integer, JaldaViaLocation> entry : locations.entrySet()) {
                JaldaViaLocation jaldaViaLocation = entry.getValue();
                Splash splash;

                // A "current" place is re-resolved to the saved location on each run and marked
                // "current" again for the click intent. If no location is saved, fetchSplash
                // returns null and the widget is skipped.
                if ("current".equals(jaldaViaLocation.id)) {
                    jaldaViaLocation = LocationUtil.getSavedLocation(this);
                    splash = fetchSplash(jaldaViaLocation);
                    if (jaldaViaLocation != null) {
                        jaldaViaLocation.id = "current";
                    }
                } else {
                    splash = fetchSplash(jaldaViaLocation);
                }

                if (splash == null) {
                    continue;
                }

                updateSplashWidget(entry.getKey(), jaldaViaLocation, splash);
            }
        } catch (Throwable t) {
            // Any failure stops the remaining widgets for this run and is only recorded.
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
