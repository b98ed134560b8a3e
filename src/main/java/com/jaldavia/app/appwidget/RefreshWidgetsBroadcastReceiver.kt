/*
 * Handles a broadcast by passing its intent to WidgetUpdateService, but only when WidgetUpdater
 * reports at least one widget id.
 */
package com.jaldavia.app.appwidget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RefreshWidgetsBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // With no widget ids the service is never started. The application context is passed
        // because it outlives this receiver call.
        if (WidgetUpdater.getAllWidgetIds(context, appWidgetManager).isNotEmpty()) {
            WidgetUpdateService.startWithIntent(context.applicationContext, intent)
        }
    }

    companion object
}
