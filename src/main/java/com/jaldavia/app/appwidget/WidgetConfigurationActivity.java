/*
 * Extends EditFavoritesActivity as the configuration screen for both widget kinds. When a place is
 * picked, it is stored as Gson JSON under the widget id in a preferences file named after the
 * widget's provider class, and the matching update service is queued. The activity then returns
 * RESULT_OK with the widget id.
 */
package com.jaldavia.app.appwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.settings.EditFavoritesActivity;

public class WidgetConfigurationActivity extends EditFavoritesActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isAllowDeletion() {
        return false;
    }

    @Override
    @SuppressLint("")
    public void onLocationSelected(JaldaViaLocation location, boolean isCurrent, boolean enabableNotifications) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetProviderInfo providerInfo = manager.getAppWidgetInfo(appWidgetId);
        // packageName holds the provider's full class name, which is also the preferences file
        // name the update services read from.
        String packageName = providerInfo.provider.getClassName();

        if (isCurrent) {
            // The chosen place keeps its coordinates, but the id "current" makes each update use
            // the saved location instead.
            location.id = "current";
        }

        SharedPreferences preferences = getSharedPreferences(packageName, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        // commit() writes before returning, so the update queued just below already sees the new
        // entry.
        preferences.edit().putString(String.valueOf(appWidgetId), gson.toJson(location)).commit();

        if (packageName.equals(SplashWidgetProvider.class.getName())) {
            SplashWidgetUpdateService.enqueueUpdate(this);
        }

        if (packageName.equals(FlashWidgetProvider.class.getName())) {
            FlashWidgetUpdateService.refresh(this);
        }

        // RESULT_OK carrying the widget id tells the host the configuration finished.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
