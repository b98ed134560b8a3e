/*
 * Queues widget updates under the fixed job id 1002, and on the worker thread hands each queued
 * intent, with any extras the caller passed, to WidgetUpdater.
 */
package com.jaldavia.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.List;

public class WidgetUpdateJobService extends JobIntentService {
    public static void enqueueWork(Context context) {
        enqueueWorkWithExtras(context, null);
    }

    public static void enqueueWorkWithExtras(Context context, Bundle extras) {
        Intent i = new Intent();

        if (extras != null) {
            i.putExtras(extras);
        }

        JobIntentService.enqueueWork(context, WidgetUpdateJobService.class, 1002, i);
    }

    /**
     * Checks for placed widgets first, so no job is queued when there are none.
     */
    public static void enqueueIfWidgetsExist(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        List<Integer> allIds = WidgetUpdater.getAllWidgetIds(context, manager);

        if (allIds.size() > 0) {
            enqueueWork(context);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A new WidgetUpdater is made for each job and receives the intent with the extras given
        // to enqueueWorkWithExtras.
        new WidgetUpdater(this).handleIntent(intent);
    }
}
