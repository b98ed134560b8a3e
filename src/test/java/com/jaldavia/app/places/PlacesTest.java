/*
 * Covers the place screens. The favourites editor shows the resolved current location, deletes a
 * favourite and adds one from a search suggestion. The region chooser handles a fix, the timeout
 * to the device language, a late answer, a leave and return, and a confirmed pick from its list.
 * The settings picker returns a fixed place. deviceWithLocation commits the licence and intro
 * prefs, grants fine location and enables the network provider, so feedFix can push a fix through
 * the shadow LocationManager. started drains the application's started-intent queue for a given
 * class. Results travel as activity result intents read from the shadows. The SearchService and
 * AndroidFilter shadows apply only to the suggestion test.
 */
package com.jaldavia.app.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import com.jaldavia.app.databinding.ItemFavoriteLocationBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavia.app.R;
import com.jaldavia.app.RegionCheckerActivity;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.api.LocationByLatLonSearchRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.search.SelectPlaceActivity;
import com.jaldavia.app.settings.EditFavoritesActivity;
import com.jaldavia.app.settings.SettingsActivity;
import com.jaldavia.app.splash.GoogleMapsSplashActivity;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.LocationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


import de.greenrobot.event.EventBus;

/** Places: the favourites editor, the region chooser, the fixed place and the current location. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends WithStubServer {

    /**
     * JUnit builds a new instance for every test method, so these fields are set again per test;
     * prefs is the default store that holds the region key.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void deviceWithLocation() {
        behindTheLicenceCheck(app)
                .putBoolean("intro_completed", true).commit();
        // The permission and the enabled provider must exist before any screen asks for location,
        // or a simulated fix would have no listener to reach.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    // A fed device fix fills the current-location row with the looked-up place, a tap on it
    // returns it as current; a swiped-away favourite leaves my_locations and splash.
    @Test
    public void editorShowsTheResolvedCurrentPlaceAndDeletesASwipedFavourite() throws Exception {
        // The same place goes into both "my_locations" and "splash", so the test can show that one
        // delete removes it from both lists.
        FavoritesUtil mine = new FavoritesUtil(app, "my_locations");
        mine.saveLocation(new JaldaViaLocation("2201", "Antwerpen", 51.2, 4.4, null, null), false);
        new FavoritesUtil(app, "splash").saveLocation(new JaldaViaLocation("2201", "Antwerpen", 51.2, 4.4, null, null), false);

        EditFavoritesActivity editor = Robolectric.buildActivity(EditFavoritesActivity.class).setup().get();
        // The coordinates 50.94, 6.96 are expected to resolve to the place with id 2301.
        feedFix(50.94, 6.96);
        waitFor(() -> EventBus.getDefault().getStickyEvent(JaldaViaLocation.class) != null);

        // The resolver posts the looked-up place as a sticky event and saves it.
        JaldaViaLocation sticky = EventBus.getDefault().getStickyEvent(JaldaViaLocation.class);
        assertEquals("2301", sticky.id);
        // A 1e-6 tolerance allows for the double going through parcelling or lookup while still
        // requiring the fix's latitude.
        assertEquals(50.94, sticky.latitude, 1e-6);
        assertEquals("2301", LocationUtil.getSavedLocation(app).id);

        RecyclerView list = editor.findViewById(R.id.list);
        // Measuring and laying out at 1000 × 2000 makes the RecyclerView create and bind holders;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        int rows = list.getAdapter().getItemCount();
        // The row's delete icon (the swipe's own button) removes the favourite.
        for (int i = 0; i < rows; i++) {
            // View type 0 is taken as a favourite row because it carries the
            // ItemFavoriteLocationBinding used next; break stops after the first one, the single
            // favourite this test saved.
            if (list.getAdapter().getItemViewType(i) == 0) {
                ItemFavoriteLocationBinding row = DataBindingUtil.getBinding(list.findViewHolderForAdapterPosition(i).itemView);
                row.deleteIcon.performClick();
                break;
            }
        }
        assertNull(mine.getLocation("2201"));
        assertNull(new FavoritesUtil(app, "splash").getLocation("2201"));

        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Type 2 is clicked as the current-location row; the result intent below must carry id
            // 2301.
            if (list.getAdapter().getItemViewType(i) == 2) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        Intent result = shadowOf(editor).getResultIntent();
        assertNotNull(result);
        assertEquals("2301", ((JaldaViaLocation) result.getParcelableExtra("location")).id);
        // The defaults are the opposite of the expected values, so a missing extra fails the
        // check.
        assertTrue(result.getBooleanExtra("is_current", false));
        assertFalse(result.getBooleanExtra("location_added", true));
    }

    // A suggestion picked for a typed name is stored in my_locations, splash and warning and
    // goes back to the caller as a new, non-current place.
    @Test
    @Config(shadows = {SearchService.class, AndroidFilter.class})
    public void aPickedSuggestionIsAddedAndGoesBackAsANewPlace() throws Exception {
        // As on a device, the window manager shows the editor's window and gives it focus.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // The window-visibility property is set only around this setup, and focus is given
        // explicitly, because the autocomplete popup shows only in a visible, focused window.
        EditFavoritesActivity editor = Robolectric.buildActivity(EditFavoritesActivity.class).setup().windowFocusChanged(true).get();
        // Cleared right away so later activities in this run are built with the default behaviour.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        SearchView search = editor.findViewById(R.id.search_view);
        // false types the query without submitting it, so it runs the suggestion search.
        search.setQuery("gron", false);
        waitFor(() -> search.getSuggestionsAdapter().getCount() > 0);
        SearchView.SearchAutoComplete field = search.findViewById(R.id.search_src_text);
        assertTrue(field.isPopupShowing());
        ListView rows = shadowOf(app).getLatestListPopupWindow().getListView();
        // Clicking row 0 with its own bound view picks the first suggestion, which is expected to
        // be Groningen with id 2103.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        for (String list : new String[] {"my_locations", "splash", "warning"}) {
            // The list name is the assertion message, so a failure says which of the three stores
            // lacks the place.
            assertEquals(list, "Groningen", new FavoritesUtil(app, list).getLocation("2103").name);
        }
        Intent result = shadowOf(editor).getResultIntent();
        JaldaViaLocation picked = result.getParcelableExtra("location");
        assertEquals("2103", picked.id);
        assertEquals("NL", picked.countryCode);
        // The defaults are reversed here too, so a missing extra cannot pass.
        assertFalse(result.getBooleanExtra("is_current", true));
        assertTrue(result.getBooleanExtra("location_added", false));
    }

    /** The system's search service: the searchable configuration an activity names in its meta-data. */
    @Implements(SearchManager.class)
    public static class SearchService {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo activity = context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, activity),
                    ClassParameter.from(int.class, 0));
        }
    }

    /** Android's own Filter, which runs the suggestion query on its worker thread (Robolectric's runs it on the caller's). */
    @Implements(Filter.class)
    public static class AndroidFilter {
    }

    // An empty region sends the launcher to the chooser; a fix resolves to its country,
    // which is stored before the launcher starts again.
    @Test
    public void regionChooserTakesTheCountryOfTheResolvedPlace() throws Exception {
        // Removing the region key is what sends the launcher to the chooser.
        prefs.edit().remove(app.getString(R.string.pref_key_region)).commit();
        Robolectric.buildActivity(GoogleMapsSplashActivity.class).setup();
        Intent chooser = started(RegionCheckerActivity.class);

        RegionCheckerActivity activity = Robolectric.buildActivity(RegionCheckerActivity.class, chooser).setup().get();
        feedFix(51.92, 4.48);
        // The chooser finishes once the fix is resolved and the region is stored.
        waitFor(activity::isFinishing);

        // Upper-casing makes the check independent of the case in which the country code is
        // stored.
        assertEquals("NL", prefs.getString(app.getString(R.string.pref_key_region), null).toUpperCase());
        assertEquals(GoogleMapsSplashActivity.class.getName(), started(GoogleMapsSplashActivity.class).getComponent().getClassName());
    }

    // Without a fix the device language is taken, but only after the wait.
    @Test
    public void regionChooserFallsBackToTheDeviceLanguageAfterItsWait() {
        RegionCheckerActivity activity = Robolectric.buildActivity(RegionCheckerActivity.class).setup().get();
        // At 4 s of looper time the chooser is still waiting, and by 6 s it has finished, so the
        // fallback fires in between.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        // The fallback stores the language code of the default Locale exactly as Locale returns
        // it.
        assertEquals(java.util.Locale.getDefault().getLanguage(), prefs.getString(app.getString(R.string.pref_key_region), null));
    }

    // A lookup that answers after the wait already took the device language starts the app
    // no second time.
    @Test
    public void regionChooserStartsTheAppOnlyOnce() throws Exception {
        ActivityController<RegionCheckerActivity> controller = Robolectric.buildActivity(RegionCheckerActivity.class).setup();
        feedFix(51.92, 4.48);
        // Five seconds is long enough for either the lookup or the timeout to start the app once.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause().stop().destroy(); // as Android follows finish()
        Location rotterdam = new Location(LocationManager.NETWORK_PROVIDER);
        rotterdam.setLatitude(51.92);
        rotterdam.setLongitude(4.48);
        // The same lookup for Rotterdam's coordinates is made again after the chooser is
        // destroyed, so its answer arrives late.
        Call.<JaldaViaLocation>run((done, failed) -> new LocationByLatLonSearchRequest(rotterdam, done, failed));

        java.util.List<String> starts = new java.util.ArrayList<>();
        // Every started intent is drained; exactly one launcher start may appear in the list.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) starts.add(i.getComponent().getClassName());
        assertEquals(java.util.Collections.singletonList(GoogleMapsSplashActivity.class.getName()), starts);
    }

    // Leaving the chooser during its wait and coming back still ends in the device language.
    @Test
    public void regionChooserFallsBackAfterTheUserLeftAndCameBack() {
        ActivityController<RegionCheckerActivity> controller = Robolectric.buildActivity(RegionCheckerActivity.class).setup();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause().resume();
        // Six seconds after resuming is already past the 4–6 s window seen above, so the fallback
        // fires even if resuming restarts the wait; 2 + 6 = 8 s in all.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(controller.get().isFinishing());
        assertEquals(java.util.Locale.getDefault().getLanguage(), prefs.getString(app.getString(R.string.pref_key_region), null));
    }

    // A country from the list counts only after "are you sure"; cancel stores nothing.
    @Test
    public void regionChooserStoresAListedCountryOnlyWhenConfirmed() {
        String key = app.getString(R.string.pref_key_region);
        // before may be null when no region is stored; a cancel must leave exactly that value,
        // null included.
        String before = prefs.getString(key, null);
        ActivityController<RegionCheckerActivity> controller = Robolectric.buildActivity(RegionCheckerActivity.class).setup();
        RegionCheckerActivity activity = controller.get();
        RecyclerView picker = activity.findViewById(R.id.country_picker);
        picker.measure(0, 0);
        picker.layout(0, 0, 1000, 4000);
        // The test expects adapter position 1 to store countries.second.get(1), the second entry
        // of the pair's second list.
        androidx.core.util.Pair<java.util.List<String>, java.util.List<String>> countries = LocationUtil.getCountries();

        picker.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the confirmation dialog leaves the stored region as it was.
        assertEquals(before, prefs.getString(key, null));

        picker.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy(); // as Android follows finish()
        // The looper runs 10 s after the confirm, so any delayed storing or finishing has happened
        // before the checks.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(countries.second.get(1), prefs.getString(key, null));
        assertTrue(activity.isFinishing());
    }

    // Settings' fixed place opens the picker; the typed name's result row goes back as
    // "location" and becomes the fixed place.
    @Test
    public void settingsPlacePickerReturnsThePickedPlaceAsFixedLocation() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The preferences live in a framework PreferenceFragment, so it is looked up through
        // getFragmentManager and not the support one.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.fragment);
        Preference fixed = fragment.findPreference("fixed_location");
        // The click listener is called directly; it is expected to start SelectPlaceActivity.
        fixed.getOnPreferenceClickListener().onPreferenceClick(fixed);
        Intent open = started(SelectPlaceActivity.class);

        SelectPlaceActivity picker = Robolectric.buildActivity(SelectPlaceActivity.class, open).setup().get();
        // The SearchView is found by type through a search of the whole decor view.
        SearchView search = (SearchView) findView(picker.getWindow().getDecorView(), SearchView.class);
        search.setQuery("winter", false);
        ListView list = picker.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // A null view is enough for performItemClick to call the list's item click listener for
        // position 0.
        list.performItemClick(null, 0, 0);

        Intent result = shadowOf(picker).getResultIntent();
        JaldaViaLocation place = result.getParcelableExtra("location");
        assertEquals("2302", place.id);
        // Feeds the picker's result back to settings as an OK result for the intent that opened
        // the picker, so the place is stored as fixed.
        shadowOf(settings.get()).receiveResult(open, Activity.RESULT_OK, result);
        LocationUtil util = new LocationUtil(app);
        assertTrue(util.isUsingFixedLocation());
        assertEquals("2302", util.getFixedLocation(null).id);
    }

    /**
     * Depth-first, in child order: the view itself is checked before its children, and the first
     * match wins; it returns null when nothing in the tree matches.
     */
    private static android.view.View findView(android.view.View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findView(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent started(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        // Each poll drains the whole queue and keeps the last intent for the class; non-matching
        // intents are dropped, so they cannot be read again later.
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        // The message names the class that never started when waitFor gave up.
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    private void feedFix(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to the registered listeners.
        shadowOf(locationManager()).simulateLocation(fix);
        // Idling the main looper runs the callbacks the fix posted before the caller's next check.
        ShadowLooper.idleMainLooper();
    }
}
