/*
 * Refreshes every splash widget whenever the system asks for an update, by queueing
 * SplashWidgetUpdateService's background job.
 */
package com.jaldavia.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class SplashWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SplashWidgetUpdateService.enqueueUpdate(context);
    }
}
