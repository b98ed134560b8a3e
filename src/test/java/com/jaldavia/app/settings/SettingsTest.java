/*
 * Exercises the PreferenceFragment of SettingsActivity. Preferences are found by key and tapped
 * through the hidden Preference.performClick, and the intents the screen starts are read from the
 * activity's shadow. Place lists stored with FavoritesUtil under my_locations and splash seed the
 * per-place notification checkboxes. Pausing the activity is the step after which the choices,
 * units and a queued job are checked. open must run before pref, tap or nextStarted, since those
 * read the fields it sets.
 */
package com.jaldavia.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.search.SelectPlaceActivity;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.util.UnitsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/** The settings screen as the menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithStubServer {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and null before it, so every helper below depends on open having run.
     */
    private ActivityController<SettingsActivity> controller;
    private PreferenceFragment fragment;

    /**
     * Only id and name are filled, which is all these tests store or compare.
     */
    private static JaldaViaLocation place(String id, String name) {
        JaldaViaLocation l = new JaldaViaLocation();
        l.id = id;
        l.name = name;
        return l;
    }

    private void open() {
        // setup takes the activity through create, start and resume, so the fragment under
        // R.id.fragment is attached when it is looked up on the next line.
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** A tap on a preference, as its list row hands it on. */
    private void tap(Preference p) throws Exception {
        // performClick(PreferenceScreen) is not public, so reflection calls it as the list row
        // would; this runs the preference's own click handling, which flips a checkbox or fires
        // its click listener.
        Method click = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        click.setAccessible(true);
        click.invoke(p, fragment.getPreferenceScreen());
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call gives the next
        // started activity, or null once none is left.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void perPlaceNotificationsAndUnitsAreSavedOnLeavingAndASubscriptionUpdateIsQueued() throws Exception {
        FavoritesUtil mine = new FavoritesUtil(app, "my_locations");
        mine.saveLocation(place("2101", "Amsterdam"), false);
        mine.saveLocation(place("2201", "Brussel"), false);
        // Only Brussel is in the splash list, so its box starts checked and Amsterdam's starts
        // unchecked.
        new FavoritesUtil(app, "splash").saveLocation(place("2201", "Brussel"), false);
        open();
        // The splash sound is copied out for the notification channel.
        assertTrue(new java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_NOTIFICATIONS), "splash.ogg").length() > 0);

        // splash_0 stands for the device's own place, and the saved places follow from splash_1 in
        // the order they were saved: 2101 first, then 2201.
        CheckBoxPreference own = (CheckBoxPreference) pref("splash_0");
        assertEquals(app.getString(R.string.current_location), own.getTitle());
        CheckBoxPreference amsterdam = (CheckBoxPreference) pref("splash_1");
        CheckBoxPreference brussel = (CheckBoxPreference) pref("splash_2");
        assertEquals("Amsterdam", amsterdam.getTitle());
        assertFalse(amsterdam.isChecked());
        assertTrue(brussel.isChecked());

        // Each tap flips one box, turning Amsterdam on and Brussel off.
        tap(amsterdam);
        tap(brussel);
        // The unit strings are written straight into the default preferences, so the pause below
        // has to pick them up from there.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("unit_temperature", "fahrenheit").putString("unit_distance", "imperial").commit();
        // Pausing stands for leaving the screen; the splash list, UnitsUtil's static unit fields
        // and the pending job are all checked only after it.
        controller.pause();

        FavoritesUtil splash = new FavoritesUtil(app, "splash");
        assertTrue(splash.isFavorite("2101"));
        assertFalse(splash.isFavorite("2201"));
        assertFalse(splash.isFavorite("current"));
        assertEquals(UnitsUtil.Temperature.FAHRENHEIT, UnitsUtil.temperatureUnit);
        // The stored strings map to enum values: imperial is read back as Distance.MILES.
        assertEquals(UnitsUtil.Distance.MILES, UnitsUtil.distanceUnit);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob returns null when nothing is scheduled under id 1001, so a non-null result
        // shows the job was queued.
        assertNotNull("PushNotificationsService asked for a subscription update", jobs.getPendingJob(1001));
    }

    @Test
    public void aFixedPlaceIsPickedOnlyWithoutTheDeviceLocationAndNamesTheFirstEntry() throws Exception {
        open();
        CheckBoxPreference useLocation = (CheckBoxPreference) pref("use_location");
        Preference fixed = pref("fixed_location");
        assertTrue(useLocation.isChecked());
        // By default use_location is checked and fixed_location disabled, so a fixed place can
        // only be picked after the device location is switched off.
        assertFalse(fixed.isEnabled());

        tap(useLocation);
        assertTrue(fixed.isEnabled());
        // Unchecking use_location also renames the first entry from the current-location title to
        // the fixed-place title.
        assertEquals(app.getString(R.string.pref_fixed_location), pref("splash_0").getTitle());

        tap(fixed);
        Intent picker = nextStarted();
        assertEquals(SelectPlaceActivity.class.getName(), picker.getComponent().getClassName());
        // receiveResult feeds the picker's RESULT_OK back to the activity, with the chosen place
        // under the location extra, as if SelectPlaceActivity had returned it.
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("location", place("2301", "Berlin")));

        assertEquals("Berlin", fixed.getSummary());
        assertEquals("Berlin", pref("splash_0").getTitle());
        // The one result updates three places at once: the summary, splash_0's title and the fixed
        // place stored through LocationUtil.
        assertEquals("2301", new LocationUtil(app).getFixedLocation(null).id);
    }

    @Test
    public void soundPrivacyAndAboutOpenTheirPagesAndAboutNamesTheVersion() throws Exception {
        open();
        // From Android O the sound belongs to the splash channel's system page.
        Preference sound = null;
        // The notifications entry is found by its title among the screen's direct children only;
        // if no title matches, sound stays null and the reflective tap fails.
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = fragment.getPreferenceScreen().getPreference(i);
            if (app.getString(R.string.pref_header_notifications).equals(String.valueOf(p.getTitle()))) sound = p;
        }
        tap(sound);
        Intent channel = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The intent names the splash channel by id, so the system page opened is that channel's
        // and not the app's general notification page.
        assertEquals("splash", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        tap(pref("privacy"));
        Intent tab = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(app.getString(R.string.privacy_link), tab.getDataString());
        // The session extra marks the view intent as a Custom Tabs intent, so the privacy page
        // opens in a browser tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // The about title is the app name followed by the version name and, in brackets, the
        // version code.
        assertEquals(app.getString(R.string.app_name) + " v1.5.6 (460)", pref("about").getTitle());
    }

    // The fifth tap on about opens the debug-info mail, also when no instance id can be had.
    @Test
    public void theFifthTapOnAboutOpensTheDebugInfoMail() throws Exception {
        // This stored token is what the mail's GCM line shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gcm_key", "token-1").commit();
        // Android runs the manifest's FirebaseInitProvider before the Application; Robolectric does not
        FirebaseApp.initializeApp(app);
        open();
        // Four taps start nothing; idling the main looper first runs any posted work, so the null
        // below shows that no mail was queued.
        for (int i = 0; i < 4; i++) tap(pref("about"));
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());

        tap(pref("about"));
        Intent[] mail = new Intent[1];
        // The mail is started some time after the tap, so it is polled; the one-element array lets
        // the lambda keep the intent it took from the queue.
        waitFor(() -> (mail[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
        assertEquals("mailto:", mail[0].getDataString());
        assertEquals("info@support.example", mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.app_name) + " Android debug information", mail[0].getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists version, instance id, token, device model and Android release on separate
        // lines in that order; the empty IAM line is the missing instance id.
        assertEquals("Version: 1.5.6\nIAM: \nGCM: token-1\nDevice: " + Build.MODEL + "\nAndroid version: " + Build.VERSION.RELEASE,
                mail[0].getStringExtra(Intent.EXTRA_TEXT));
    }
}
