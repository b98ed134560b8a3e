/*
 * Turns widget update and resize callbacks into a refresh request, and picks the refresh path by
 * whether the app reports itself in the foreground. In the foreground the work goes to
 * WidgetUpdateJobService's queue. In the background WidgetUpdateService is started instead, which
 * shows its own notification. Each branch leaves a Crashlytics breadcrumb, and any failure is
 * logged and recorded rather than thrown back to the broadcast.
 */
package com.jaldavia.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaldavia.app.JaldaViaApplication;

import timber.log.Timber;

public class BaseWeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Static, so the debug tree is planted once per process rather than once per provider instance
     * or callback.
     */
    private static boolean debugTreePlanted = false;

    private void logToCrashlytics(String text) {
        FirebaseCrashlytics.getInstance().log(text);
    }

    private void refreshWidgets(Context context) {
        try {
            if (!debugTreePlanted) {
                Timber.plant(new Timber.DebugTree());
                debugTreePlanted = true;
            }
            Timber.tag("WeerPlazaWidgetProvider");

            // getApplicationContext must be a JaldaViaApplication for this cast; any other class
            // throws ClassCastException, which the catch below records.
            JaldaViaApplication application =
                (JaldaViaApplication)context.getApplicationContext();

            if (application.getInForeground()) {
                logToCrashlytics("update the widget, no notification needed as we are in foreground");
                WidgetUpdateJobService.enqueueWork(context);
            } else {
                logToCrashlytics("update the widget, WITH notification as we are in background");
                WidgetUpdateService.start(application);
            }

        } catch (Throwable t) {
            Timber.e(t);
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        refreshWidgets(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        refreshWidgets(context);
    }
}
