/*
 * Hosts the favourites editor and turns a picked location into a result. The fragment reports each
 * pick through onLocationSelected. A newly searched location is first stored in three
 * FavoritesUtil stores. The pick then either configures the home-screen widget whose id came in
 * the launch intent, or goes back to the caller as intent extras. Either way the activity sets
 * RESULT_OK and finishes with the soft keyboard hidden.
 */
package com.jaldavia.app.settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.appwidget.WidgetUpdateJobService;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.location.JaldaviaLocationResolver;
import com.jaldavia.app.util.FavoritesUtil;

public class EditFavoritesActivity extends BaseActivity implements EditFavoritesFragment.EditFavoritesFragmentContract {
    private int appWidgetId;

    /**
     * Hides the keyboard only when some view has focus. It then finishes after a 100 ms delay,
     * posted on the current thread's looper, instead of finishing immediately.
     */
    private void closeWithKeyboardHidden() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    private JaldaviaLocationResolver locationResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate: the resolver starts following the location from this
        // activity's onActivityCreated callback.
        locationResolver = new JaldaviaLocationResolver(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Stays INVALID_APPWIDGET_ID unless the activity was launched for a widget;
        // onLocationSelected uses it to choose the widget path over the plain result path.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setContentView(R.layout.activity_edit_favorites);

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment, EditFavoritesFragmentBuilder.newInstance(isAllowDeletion()));
            ft.commit();
        }

        locationResolver.setLocationSettingsRequestCode(1010);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            closeWithKeyboardHidden();
        }
        // Home also falls through to super, so super's return value decides whether the event
        // counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationSelected(JaldaViaLocation location, boolean current, boolean newLocation) {
        if (newLocation) {
            FavoritesUtil favoritesUtil = new FavoritesUtil(this, "my_locations");
            favoritesUtil.saveLocation(location, false);

            FavoritesUtil splashFavoritesUtil = new FavoritesUtil(this, "splash");
            splashFavoritesUtil.saveLocation(location, false);

            FavoritesUtil warningUtil = new FavoritesUtil(this, "warning");
            warningUtil.saveLocation(location, true);
        }

        Intent resultIntent = new Intent();

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // Maps the widget id, as a string key, to either the marker current_location or the
            // location's id, e.g. widget 42 picking a favourite with id abc stores "42" -> "abc".
            getSharedPreferences("widget_shared_prefs", MODE_PRIVATE).edit()
                    .putString(Integer.toString(appWidgetId), current ? "current_location" : location.id)
                    .apply();

            WidgetUpdateJobService.enqueueWork(this);
        } else {
            // Without a widget, the caller gets the location plus both flags, so it can tell a
            // current-location pick and a newly added favourite apart.
            resultIntent.putExtra("location", location);
            resultIntent.putExtra("is_current", current);
            resultIntent.putExtra("location_added", newLocation);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        closeWithKeyboardHidden();
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean isAllowDeletion() {
        return true;
    }
}
