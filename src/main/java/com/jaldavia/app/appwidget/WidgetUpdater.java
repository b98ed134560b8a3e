/*
 * Builds and pushes home-screen widget layouts that show the current temperature and up to three
 * forecast columns for a saved or current location. handleIntent picks the widget ids, either
 * every instance of the three provider classes or only the one carried by a refresh broadcast, and
 * passes them to updateWidgets. For each id, updateWidgets turns the widget's minimum size into
 * 0–3 width and height steps, resolves the location id from shared preferences, and builds a
 * RemoteViews with buildWidgetViews. It then fetches data through the shared Volley queue, fills
 * the views with populateViews and attaches click PendingIntents. The same RemoteViews object is
 * pushed up to three times per widget: updating indicator, refresh button restored, final content.
 */
package com.jaldavia.app.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jaldavia.app.R;
import com.jaldavia.app.api.LocationDataRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.Forecast;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.settings.EditFavoritesActivity;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.util.WeatherViews;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Holds only the Context given at construction; every lookup of resources, preferences, package
 * data and intents goes through it.
 */
public class WidgetUpdater {

    private final Context context;

    WidgetUpdater(Context context) {
        this.context = context;
    }

    /**
     * Width and height are the step counts from updateWidgets (0–3), not dp. For example, width 2
     * and height 1 show forecast1 and forecast2, hide forecast3, keep every flipper on child 0 and
     * hide headers, alarm, rainfall, sun and wind.
     */
    private RemoteViews buildWidgetViews(Context context, int width, int height, boolean currentLocation) {
        RemoteViews plazaLayout = new RemoteViews(context.getPackageName(), R.layout.widget_current_weather);
        plazaLayout.setViewVisibility(R.id.forecast1, width >= 1 ? View.VISIBLE :  View.GONE);
        plazaLayout.setViewVisibility(R.id.forecast2, width >= 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.forecast3, width >= 3 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.widget_alarm, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.location_header, height > 1 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.current_location_icon, currentLocation ? View.VISIBLE : View.GONE);
        // Child 1 of each flipper is the larger variant, used once the widget is at least two
        // height steps tall; the big current-weather image follows the same choice.
        int visibleChild = height > 1 ? 1 : 0;
        plazaLayout.setDisplayedChild(R.id.view_flipper_now, visibleChild);
        plazaLayout.setViewVisibility(R.id.current_weather_image, visibleChild == 1 ? View.VISIBLE : View.GONE);
        plazaLayout.setDisplayedChild(R.id.view_flipper_1, visibleChild);
        plazaLayout.setDisplayedChild(R.id.view_flipper_2, visibleChild);
        plazaLayout.setDisplayedChild(R.id.view_flipper_3, visibleChild);
        plazaLayout.setViewVisibility(R.id.header1, height > 1 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.header2, height > 1 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.header3, height > 1 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.rainfall1, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.rainfall2, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.rainfall3, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.sun_percentage1, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.sun_percentage2, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.sun_percentage3, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.wind1, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.wind2, height > 2 ? View.VISIBLE : View.GONE);
        plazaLayout.setViewVisibility(R.id.wind3, height > 2 ? View.VISIBLE : View.GONE);
        return plazaLayout;
    }

    /**
     * Returns null for a null id without queueing anything. The RequestFuture serves as both
     * success and error listener, and get() blocks the calling thread with no timeout until Volley
     * answers. Any exception, interruption or request error included, is logged and turned into
     * null, which the caller treats as missing data.
     */
    private LocationData fetchLocationData(String locationId) {
        if (locationId == null) {
            return null;
        }
        RequestFuture<LocationData> future = RequestFuture.newFuture();
        LocationDataRequest request = new LocationDataRequest(locationId, future, future);
        GlobalRequestQueue.getInstance().add(request);
        try {
            return future.get();
        } catch (Exception e) {
            Timber.d(e, "Error refreshing widget");
        }
        return null;
    }

    /**
     * Formats a string resource with the held context, so callers need not pass it.
     */
    private String getString(int id, Object... params) {
        return context.getString(id, params);
    }

    /**
     * Joins the ids of all three provider components in that order into one list. An empty list
     * means no widget is placed.
     */
    @NonNull
    static ArrayList<Integer> getAllWidgetIds(Context context, AppWidgetManager manager) {
        ArrayList<Integer> result = new ArrayList<>();
        ComponentName componentName = new ComponentName(context, WeatherWidgetProvider1.class);
        int[] appWidgetIds = manager.getAppWidgetIds(componentName);
        for (int id : appWidgetIds) {
            result.add(id);
        }

        ComponentName componentName2 = new ComponentName(context, WeatherWidgetProvider2.class);
        appWidgetIds = manager.getAppWidgetIds(componentName2);
        for (int id : appWidgetIds) {
            result.add(id);
        }
        ComponentName componentName3 = new ComponentName(context, WeatherWidgetProvider3.class);
        appWidgetIds = manager.getAppWidgetIds(componentName3);
        for (int id : appWidgetIds) {
            result.add(id);
        }
        return result;
    }

    /**
     * Uses the held context; updateWidgets posts this to the main looper rather than calling it
     * directly from the worker.
     */
    private void showNotAvailableToast() {
        Toast.makeText(
                this.context,
                this.context.getString(R.string.temporary_not_available),
                Toast.LENGTH_LONG
        )
            .show();
    }

    /**
     * The caller has already checked that obs and daypart are non-null. The current temperature
     * and icon are set first, so they still show when the daypart list turns out to be empty.
     */
    private void populateViews(String locationId, RemoteViews plazaLayout, LocationData locationData) {
        plazaLayout.setTextViewText(R.id.current_temp, getString(R.string.degrees, locationData.obs.temperature));
        plazaLayout.setTextViewText(R.id.current_temp_small, getString(R.string.degrees, locationData.obs.temperature));
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        // The drawable is found by name at runtime from the lowercase observation code, so each
        // code needs a matching weather_ drawable.
        int drawable = resources.getIdentifier("weather_" + locationData.obs.getCode().toLowerCase(), "drawable", packageName);
        plazaLayout.setImageViewResource(R.id.current_weather_image, drawable);
        plazaLayout.setImageViewResource(R.id.current_weather_image_small, drawable);

        // With no dayparts, the whole payload is logged as JSON before the exception is recorded.
        // Serialization errors are caught so that logging cannot break the update. The forecast
        // columns and alarm keep whatever the layout already shows.
        if (locationData.daypart.isEmpty()) {
            try {
                FirebaseCrashlytics.getInstance().log(
                    new Gson().toJson(locationData)
                );
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().log("Could not log data: " + e.getMessage());
            }
            FirebaseCrashlytics.getInstance().recordException(new Exception("No dayparts for locationId " + locationId));
            return;
        }
        // The first daypart's dayPart string names two array resources: one with column labels and
        // one, suffixed _color, with background colors. Both are indexed by column, so each needs
        // at least as many entries as columns filled.
        String dayPart = locationData.daypart.get(0).dayPart;
        String[] dayPartArray = resources.getStringArray(resources.getIdentifier(dayPart, "array", packageName));
        int[] colorArray = resources.getIntArray(resources.getIdentifier(dayPart + "_color", "array", packageName));

        // Parallel arrays of view ids, one slot per forecast column; index i in each refers to the
        // same column.
        int[] headerArray = {R.id.header1, R.id.header2, R.id.header3};
        int[] weatherIconSmallArray = {R.id.weather_icon_small_1, R.id.weather_icon_small_2, R.id.weather_icon_small_3};
        int[] weatherIconBigArray = {R.id.weather_icon_big_1, R.id.weather_icon_big_2, R.id.weather_icon_big_3};
        int[] temperatureSmallArray = {R.id.temperature_small_1, R.id.temperature_small_2, R.id.temperature_small_3};
        int[] temperatureBigArray = {R.id.temperature_big_1, R.id.temperature_big_2, R.id.temperature_big_3};
        int[] rainfallArray = {R.id.rainfall1, R.id.rainfall2, R.id.rainfall3};
        int[] sunPercentageArray = {R.id.sun_percentage1, R.id.sun_percentage2, R.id.sun_percentage3};
        int[] windArray = {R.id.wind1, R.id.wind2, R.id.wind3};
        int[] forecastArray = {R.id.forecast1, R.id.forecast2, R.id.forecast3};

        // Fills min(daypart size, 3) columns; with two dayparts, column three keeps its layout
        // defaults.
        for (int i = 0; i < locationData.daypart.size() && i < 3; ++i) {
            Forecast forecast = locationData.daypart.get(i);
            plazaLayout.setTextViewText(headerArray[i], dayPartArray[i]);
            int id = resources.getIdentifier(("weather_white_" + forecast.getCode().toLowerCase()), "drawable",
                    packageName);
            plazaLayout.setImageViewResource(weatherIconSmallArray[i], id);
            plazaLayout.setImageViewResource(weatherIconBigArray[i], id);
            String temperature = getString(R.string.degrees, forecast.temperature);
            plazaLayout.setTextViewText(temperatureSmallArray[i], temperature);
            plazaLayout.setTextViewText(temperatureBigArray[i], temperature);
            plazaLayout.setTextViewText(rainfallArray[i], getString(R.string.rain_mm, forecast.precip));
            plazaLayout.setTextViewText(sunPercentageArray[i], getString(R.string.probability, forecast.sunPercentage));
            // A null wind direction or a zero resource id leaves the wind text empty; otherwise
            // the returned id is read as a string resource.
            int windDrawable = forecast.windDirection != null ? WeatherViews.getWindDirectionResId(forecast.windDirection) : 0;
            plazaLayout.setTextViewText(windArray[i], windDrawable != 0 ? getString(windDrawable) : "");
            plazaLayout.setInt(forecastArray[i], "setBackgroundColor", colorArray[i]);
            plazaLayout.setTextViewText(R.id.location_name, locationData.geo.name);
        }

        // An inactive splash gives a grey alarm bar with the no-data text, and the rain indicator
        // is left unchanged. An active one shows its text and chooses the indicator from color:
        // orange is light rain, red is severe, anything else is no rain.
        if (!locationData.splash.splashActive) {
            plazaLayout.setInt(R.id.widget_alarm, "setBackgroundResource", R.color.wind_tint_gray);
            plazaLayout.setTextViewText(R.id.rain_prediction_text, getString(R.string.widget_no_data, ""));
        } else {
            plazaLayout.setInt(R.id.widget_alarm, "setBackgroundResource", R.color.colorPrimary);
            plazaLayout.setTextViewText(R.id.rain_prediction_text, locationData.splash.text);
            if ("orange".equals(locationData.splash.color)) {
                plazaLayout.setImageViewResource(R.id.rain_indicator, R.drawable.widget_light_rain);
            } else if ("red".equals(locationData.splash.color)) {
                plazaLayout.setImageViewResource(R.id.rain_indicator, R.drawable.widget_severe_rain);
            } else {
                plazaLayout.setImageViewResource(R.id.rain_indicator, R.drawable.widget_no_rain);
            }
        }
    }

    private void logError(IllegalStateException e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Handles each widget in turn; a widget whose location cannot be resolved is skipped with
     * continue and receives no layout at all.
     */
    private void updateWidgets(AppWidgetManager appWidgetManager, ArrayList<Integer> widgetIds, boolean isRefresh) {
        for (int appWidgetId : widgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The minimum width and height in dp come from the widget options; a missing key reads
            // as 0, which gives zero steps.
            int widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int width = 0;
            int height = 0;
            // Each threshold passed adds one step. For example, 250 dp wide passes 170 and 220,
            // giving width 2. 120 dp tall passes 40 and 110, giving height 2: headers and big
            // flippers shown, rainfall, sun and wind hidden.
            if (widthDp >= 170) {
                width++;
            }
            if (widthDp >= 220) {
                width++;
            }
            if (widthDp >= 300) {
                width++;
            }

            if (heightDp >= 40) {
                height++;
            }
            if (heightDp >= 110) {
                height++;
            }
            if (heightDp >= 150) {
                height++;
            }

            String id = Integer.toString(appWidgetId);

            // This preferences file maps the widget id as a string to a location id, or to the
            // marker current_location.
            SharedPreferences sharedPreferences = context.getSharedPreferences("widget_shared_prefs", Context.MODE_PRIVATE);
            String locationId = sharedPreferences.getString(id, null);
            FirebaseCrashlytics.getInstance().log("Widget " + id + " => location " + locationId);
            boolean isCurrentLocation = "current_location".equals(locationId);
            // For the marker, a fixed location wins if the user set one; otherwise the last saved
            // device location is used.
            if (isCurrentLocation) {
                LocationUtil locationUtil = new LocationUtil(context);
                JaldaViaLocation currentLocation = locationUtil.isUsingFixedLocation()
                        ? locationUtil.getFixedLocation(null)
                        : locationUtil.readSavedLocation();
                if (currentLocation == null) {
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("location is unknown"));
                    continue;
                }
                locationId = currentLocation.id;
            }
            if (locationId == null) {
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("No location found for id " + appWidgetId));
                continue;
            }

            RemoteViews plazaLayout = buildWidgetViews(context, width, height, isCurrentLocation);

            // This first push swaps the refresh button for the updating indicator, so the user
            // sees progress while the blocking fetch runs.
            plazaLayout.setViewVisibility(R.id.refresh, View.GONE);
            plazaLayout.setViewVisibility(R.id.widget_updating, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, plazaLayout);

            LocationData locationData = fetchLocationData(locationId);
            if (isRefresh) {
                // on a manual refresh, keep the updating indicator shown for two seconds
                try {
                    // An interrupted sleep is only printed; the update goes on.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The refresh button comes back before the content is filled, so a failed fetch still
            // leaves the button usable.
            plazaLayout.setViewVisibility(R.id.widget_updating, View.GONE);
            plazaLayout.setViewVisibility(R.id.refresh, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, plazaLayout);

            // On missing data, the toast appears only for a manual refresh, and the location name
            // shows the not-available text instead of a place name.
            if (locationData == null || locationData.obs == null || locationData.daypart == null) {
                logError(new IllegalStateException("no data for " + locationId));
                if (isRefresh) {
                    new Handler(Looper.getMainLooper()).post(this::showNotAvailableToast);
                }
                plazaLayout.setTextViewText(R.id.location_name, getString(R.string.temporary_not_available));
            } else {
                populateViews(locationId, plazaLayout, locationData);
            }

            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            Intent openIntent = packageManager.getLaunchIntentForPackage(packageName);
            // Current-location widgets always carry the CURRENT_LOCATION marker, so the app opens
            // on the device location rather than on the place the data was fetched for.
            JaldaViaLocation loc = locationData != null ? new JaldaViaLocation(locationData.geo) : null;
            if (isCurrentLocation) {
                loc = JaldaViaLocation.CURRENT_LOCATION;
            }
            openIntent.putExtra("location", loc);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // All widgets use request code 0 here. A fresh timestamp action makes each Intent
            // differ under Intent.filterEquals, so FLAG_UPDATE_CURRENT does not overwrite another
            // widget's location extra.
            openIntent.setAction(Long.toString(System.currentTimeMillis()));
            plazaLayout.setOnClickPendingIntent(R.id.day_part_container,
                    PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tapping the location name opens favorites editing with this widget's id as an extra.
            Intent editFavoritesIntent = new Intent(context, EditFavoritesActivity.class);
            editFavoritesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            editFavoritesIntent.setAction(Long.toString(System.currentTimeMillis()));
            editFavoritesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            plazaLayout.setOnClickPendingIntent(R.id.location_name, PendingIntent.getActivity(context, 0,
                    editFavoritesIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            Intent splashIntent = packageManager.getLaunchIntentForPackage(packageName);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id is the request code, so FLAG_CANCEL_CURRENT replaces only this
            // widget's PendingIntent, as for the refresh button below.
            splashIntent.setAction("com.jaldavia.app.SPLASH_ALARM");
            // Carries the same location as the open intent, plus the widget id.
            splashIntent.putExtra("location", loc);
            splashIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            plazaLayout.setOnClickPendingIntent(R.id.widget_alarm,
                    PendingIntent.getActivity(context, appWidgetId, splashIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            // The action matches the string handleIntent checks, so tapping here refreshes only
            // this widget. Extras are ignored when PendingIntents are matched, so the request code
            // is what keeps each widget's refresh intent separate.
            Intent refreshIntent = new Intent(context, RefreshWidgetsBroadcastReceiver.class);
            refreshIntent.setAction("ACTION_JALDAVIA_REFRESH_WIDGETS");
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, 0);
            plazaLayout.setOnClickPendingIntent(R.id.refresh, pending);

            // The final push carries the filled content and all four click handlers.
            appWidgetManager.updateAppWidget(appWidgetId, plazaLayout);
        }
    }

    /**
     * Entry point for updates. Any Throwable, from a fetch, resources or a missing launch intent,
     * is recorded to Crashlytics and swallowed, so a failed update never propagates to the caller.
     */
    void handleIntent(Intent intent) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            String intentAction = intent.getAction();
            // Only this exact action counts as a manual refresh; any other action, or none,
            // updates every widget.
            boolean isRefresh = intentAction != null && intentAction.equals("ACTION_JALDAVIA_REFRESH_WIDGETS");

            ArrayList<Integer> widgetIds;
            if (!isRefresh) {
                // update all widgets
                widgetIds = getAllWidgetIds(context, appWidgetManager);
            } else {
                // refresh. Update only this widget.
                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                widgetIds = new ArrayList<>(1);
                widgetIds.add(widgetId);
            }

            updateWidgets(appWidgetManager, widgetIds, isRefresh);

        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
