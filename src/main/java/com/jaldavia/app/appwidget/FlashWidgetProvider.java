/*
 * Refreshes every flash widget whenever the system asks for an update, by handing the work to
 * FlashWidgetUpdateService's background queue.
 */
package com.jaldavia.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class FlashWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        FlashWidgetUpdateService.refresh(context);
    }
}
