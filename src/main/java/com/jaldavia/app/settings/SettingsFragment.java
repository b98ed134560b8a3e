/*
 * Builds the notification and app settings screen from XML resources plus checkboxes created at
 * run time. For each location there is one "splash_<index>" checkbox. Index 0 is the user's own
 * position (current or fixed), and the my_locations favorites follow it. The checkboxes are not
 * persisted as preferences. Their ticks are read from, and written back to, the splash favorites
 * store: addLocationPreferences sets them when the view is built, and saveNotificationSettings
 * rebuilds the same list on every pause. The use_location checkbox and the place picker switch
 * between the current and the fixed position, and they retitle the index-0 checkboxes in place.
 * onCreate must run first because it creates the FavoritesUtil and LocationUtil instances that the
 * later steps use.
 */
package com.jaldavia.app.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jaldavia.app.R;
import com.jaldavia.app.fcm.FCMMessagingService;
import com.jaldavia.app.fcm.PushNotificationsService;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.search.SelectPlaceActivity;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SettingsFragment extends PreferenceFragment {


    /**
     * Source list of the user's saved places. Read only, to build and save the checkbox lists.
     */
    private FavoritesUtil myLocationsFavorites;
    /**
     * Splash, warning and flash favorites are cleared and refilled from the screen on each pause.
     */
    private FavoritesUtil splashFavorites;
    private FavoritesUtil warningFavorites;
    private FavoritesUtil flashFavorites;
    private LocationUtil locationUtil;
    /**
     * Checked means the device position is used. Unchecked means the fixed place is used.
     */
    private CheckBoxPreference useLocationPreference;
    /**
     * Opens the place picker and shows the fixed place's name. It is enabled only while
     * use_location is unchecked.
     */
    private Preference fixedLocationPreference;

    /**
     * Inserts, at index 0, the entry that stands for the user's own position, so every checkbox
     * list is shifted by one against the favorites list. When usesFixedLocation() is true, the
     * stored fixed place is used, or a placeholder with id "fixed" if there is none. Otherwise the
     * last saved position is used, or a placeholder, and the entry always gets id "current".
     * Checkbox keys depend on position, so addLocationPreferences and saveNotificationSettings
     * must build the list the same way.
     */
    private void prependLocationEntry(List<JaldaViaLocation> locations) {
        // First location is either for fixed lon/lat or current location
        if (usesFixedLocation()) {
            JaldaViaLocation fixedLocation = locationUtil.getFixedLocation(null);
            if (fixedLocation != null) {
                locations.add(0, fixedLocation);
            } else {
                JaldaViaLocation withoutLocation = new JaldaViaLocation();
                withoutLocation.id = "fixed";
                withoutLocation.name = getString(R.string.pref_fixed_location);
                locations.add(0, withoutLocation);
            }
        } else {
            JaldaViaLocation location = locationUtil.readSavedLocation();
            if (location == null) {
                location = new JaldaViaLocation();
                location.name = getString(R.string.current_location);
            }
            location.id = "current";
            locations.add(0, location);
        }
    }

    /**
     * Adds one checkbox per location, keyed keyPrefix plus index. Example: with favorites A and B,
     * the keys are splash_0 (own position), splash_1 (A) and splash_2 (B). Each box's tick comes
     * from writeTo.isFavorite(location.id).
     */
    private void addLocationPreferences(String keyPrefix, FavoritesUtil source, FavoritesUtil writeTo) {
        List<JaldaViaLocation> locations = source.getLocations();

        prependLocationEntry(locations);

        for (int x = 0; x < locations.size(); x++) {
            final JaldaViaLocation location = locations.get(x);

            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(getActivity());
            // Not persistent, so the ticks are not kept in SharedPreferences.
            // saveNotificationSettings reads isChecked() and moves the state into the favorites
            // stores.
            checkBoxPreference.setPersistent(false);
            checkBoxPreference.setTitle(location.name);
            // For the own-position entry, the title is the fixed label and the summary shows the
            // saved place name. If there is no saved position, the summary shows the label again.
            if (location.id.equals("current")) {
                checkBoxPreference.setSummary(location.name);
                checkBoxPreference.setTitle(R.string.current_location);
            }
            checkBoxPreference.setKey(keyPrefix + x);
            checkBoxPreference.setChecked(writeTo.isFavorite(location.id));
            getPreferenceScreen().addPreference(checkBoxPreference);

            // The box is disabled whenever the enable_notifications switch is off.
            checkBoxPreference.setDependency("enable_notifications");
        }
    }

    /**
     * Adds an entry that opens the system settings for the given notification channel. It replaces
     * the in-app sound settings on Android O and later.
     */
    private void addChannelSettingsPreference(@NonNull final String channelId) {
        final Preference preference = new Preference(getActivity());
        preference.setTitle(R.string.pref_header_notifications);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_CHANNEL_NOTIFICATION_SETTINGS and EXTRA_CHANNEL_ID exist only from API
                // 26, so this is called only when newChannelSystemInUse is true.
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                startActivity(intent);
                return true;
            }
        });
        getPreferenceScreen().addPreference(preference);
    }

    /**
     * Shared by every preference passed to bindSummary. It turns the stored value into a readable
     * summary and returns true so the new value is kept.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not among the entry values, which leaves
                // the summary empty.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to the current preference label.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the name of the ringtone.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // getRingtone returns null when the URI cannot be resolved to a sound.
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to the ringtone's title.
                        try {
                            // getTitle can throw, for example when it cannot read the sound's
                            // metadata. The error is reported to Crashlytics and the previous
                            // summary stays.
                            preference.setSummary(ringtone.getTitle(preference.getContext()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * A null preference is ignored. This lets callers pass keys the screen does not contain, such
     * as the splash ringtone key on Android O and later, where that preference is never added.
     */
    private static void bindSummary(Preference preference) {
        if (preference == null) {
            return;
        }

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(
                preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Saves favorites for push notifications.
     */
    private void saveNotificationSettings() {
        // Must give the same list in the same order as addLocationPreferences, so that index x
        // here matches the checkbox "splash_x".
        List<JaldaViaLocation> locations = myLocationsFavorites.getLocations();
        prependLocationEntry(locations);

        // All three stores are emptied first, so a box that was unticked drops out of the store
        // when the checked ones are saved again.
        splashFavorites.clearAll();
        flashFavorites.clearAll();
        warningFavorites.clearAll();

        boolean showWeatherWarningSettings = false;
        // If the weather alarm checkbox is missing, warnings stay empty after the clear.
        CheckBoxPreference weatherWarningPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_weather_alarm));
        if (weatherWarningPreference != null) {
            showWeatherWarningSettings = weatherWarningPreference.isChecked();
        }

        for (int x = 0; x < locations.size(); x++) {
            JaldaViaLocation location = locations.get(x);

            // findPreference returns null for a key with no checkbox, and the null checks below
            // skip such entries.
            CheckBoxPreference splash = (CheckBoxPreference) findPreference("splash_" + x);
            CheckBoxPreference flash = (CheckBoxPreference) findPreference("flash_" + x);
            if (splash != null && splash.isChecked()) {
                splashFavorites.saveLocation(location, false);
            }
            if (flash != null && flash.isChecked()) {
                flashFavorites.saveLocation(location, false);
            }
            // Warnings are not chosen per location. When the alarm box is ticked, every entry is
            // saved, including the own-position one.
            if (showWeatherWarningSettings) {
                warningFavorites.saveLocation(location, false);
            }
        }
    }

    /**
     * Request code 0 is the one onActivityResult treats as the place picker's reply.
     */
    private void openPlacePicker() {
        Intent intent = new Intent(getActivity(), SelectPlaceActivity.class);
        startActivityForResult(intent, 0);
    }

    private void sendDebugInfo() {
        // The instance id arrives asynchronously, so the mail is built and started inside the
        // completion callback.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // Stays empty when the task failed or returned no result.
                String iid = "";
                if (task.isSuccessful() && task.getResult() != null) {
                    iid = task.getResult().getId();
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Android debug information");
                // The placeholders are positional: %5$s takes the instance id and %2$s takes the
                // stored FCM token, whatever order they appear in the text.
                intent.putExtra(Intent.EXTRA_TEXT, String.format("Version: %1$s\nIAM: %5$s\nGCM: %2$s\nDevice: %3$s\nAndroid version: %4$s", "1.5.6", FCMMessagingService.getStoredToken(getActivity()), Build.MODEL, android.os.Build.VERSION.RELEASE, iid));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean usesFixedLocation() {
        return locationUtil.isUsingFixedLocation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // A cancelled pick returns a result other than RESULT_OK and changes nothing.
            if (requestCode == 0) {
                // The picker returns the chosen place as a parcelable under the key "location".
                JaldaViaLocation newLocation = intent.getParcelableExtra("location");
                List<JaldaViaLocation> locations = new ArrayList<JaldaViaLocation>(1);

                // Write fixed location
                locationUtil.setFixedLocation(newLocation);
                // Picking a place also switches the app to use the fixed location.
                locationUtil.setUseFixedLocation(true);

                prependLocationEntry(locations);

                // Only the index-0 checkboxes stand for the own position. They are retitled to the
                // picked place instead of rebuilding the screen.
                CheckBoxPreference splash = (CheckBoxPreference) findPreference("splash_0");
                CheckBoxPreference flash = (CheckBoxPreference) findPreference("flash_0");

                splash.setTitle(newLocation.name);
                splash.setSummary(null);
                if (flash != null) {
                    flash.setTitle(newLocation.name);
                    flash.setSummary(null);
                }

                locationUtil.setFixedLocation(newLocation);

                // Keeps the fixed_location summary in step with the newly stored place.
                if (fixedLocationPreference != null) {
                    fixedLocationPreference.setSummary(newLocation.name);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These stores must exist before onViewCreated and onPause use them.
        myLocationsFavorites = new FavoritesUtil(getActivity(), "my_locations");
        splashFavorites = new FavoritesUtil(getActivity(), "splash");
        warningFavorites = new FavoritesUtil(getActivity(), "warning");
        flashFavorites = new FavoritesUtil(getActivity(), "flash");

        locationUtil = new LocationUtil(getActivity());

        // Notification channels exist only from Android O. Creating them here lets the channel
        // settings entries point to existing channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channels
            PushNotificationsService.createSplashChannel(getContext());
            PushNotificationsService.createChannels(getContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ticks are written to the favorites stores whenever the screen leaves the foreground.
        // There is no separate save button.
        saveNotificationSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order of the additions below is the order the entries appear on screen.
        addPreferencesFromResource(R.xml.pref_notification);

        boolean newChannelSystemInUse = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        // Channel settings are in the OS if possible
        if (newChannelSystemInUse) {
            // On Android O and later, vibration is set per channel in the system settings, so the
            // in-app switch is removed.
            getPreferenceScreen().removePreference(findPreference("notifications_new_message_vibrate"));
        }

        {
            PreferenceCategory splashCategory = new PreferenceCategory(getActivity());
            splashCategory.setTitle(R.string.pref_splash);
            getPreferenceScreen().addPreference(splashCategory);

            // The whole splash section is disabled while notifications are off.
            splashCategory.setDependency("enable_notifications");

            if (!newChannelSystemInUse) {
                addPreferencesFromResource(R.xml.pref_default_splash_sound);
                final CheckBoxPreference defaultSplash = (CheckBoxPreference) findPreference("default_splash_sound");
                // The ringtone picker is enabled only while "use default splash sound" is
                // unchecked.
                boolean splashChecked = defaultSplash.isChecked();

                // Manually add the ringtone preference
                final RingtonePreference ringtonePrefSplash = new RingtonePreference(getActivity());
                ringtonePrefSplash.setKey("notifications_new_message_ringtone_splash");
                // Before any choice is made, the picker shows the system default notification
                // sound.
                ringtonePrefSplash.setDefaultValue(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                ringtonePrefSplash.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                ringtonePrefSplash.setTitle(getString(R.string.pref_title_ringtone));
                ringtonePrefSplash.setEnabled(!splashChecked);
                getPreferenceScreen().addPreference(ringtonePrefSplash);

                defaultSplash.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the checkbox's new Boolean. The picker's enabled state
                        // follows it at once, before the value is saved.
                        ringtonePrefSplash.setEnabled(!((Boolean) newValue));
                        return true;
                    }
                });

            } else {
                // Channel settings on Android O or later
                addChannelSettingsPreference("splash");
            }

            // Splash checkboxes list my_locations with the own position first. Their ticks come
            // from the splash store.
            addLocationPreferences("splash_", myLocationsFavorites, splashFavorites);
        }

        addPreferencesFromResource(R.xml.pref_about);

        // bindSummary skips any of these keys that are not on the screen.
        bindSummary(findPreference("unit_distance"));
        bindSummary(findPreference("unit_temperature"));
        bindSummary(findPreference("unit_wind"));
        bindSummary(findPreference("notifications_new_message_ringtone"));
        bindSummary(findPreference("notifications_new_message_ringtone_splash"));
        bindSummary(findPreference("notifications_new_message_ringtone_flash"));

        Preference privacyPreference = findPreference("privacy");
        privacyPreference.setTitle(R.string.privacy_policy);
        privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);
                builder.enableUrlBarHiding();
                builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                CustomTabsIntent customTabsIntent = builder.build();
                // Opens the privacy policy link from resources in a Custom Tab coloured with the
                // app's primary colour.
                customTabsIntent.launchUrl(getActivity(), Uri.parse(getString(R.string.privacy_link)));
                return true;
            }
        });

        Preference flashDisclaimer = findPreference("flash_disclaimer");
        // The flash disclaimer from the XML is removed from the screen.
        getPreferenceScreen().removePreference(flashDisclaimer);

        Preference aboutPreference = findPreference("about");
        // The title shows the app name followed by fixed version text.
        aboutPreference.setTitle(getString(R.string.app_name) + " v1.5.6 (460)");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // The counter lives in this listener, so it resets when the view is rebuilt. Taps 1 to
            // 4 do nothing, tap 5 sends the debug mail and resets the count, and tap 10 sends it
            // again.
            private int clickCount = 0;

            @Override
            public boolean onPreferenceClick(Preference preference) {
                clickCount++;

                if (clickCount >= 5) {
                    clickCount = 0;
                    sendDebugInfo();
                }
                return true;
            }
        });

        useLocationPreference = (CheckBoxPreference) findPreference("use_location");
        fixedLocationPreference = findPreference("fixed_location");
        // The location controls are wired only when both preferences exist in the XML.
        if (fixedLocationPreference != null && useLocationPreference != null) {
            fixedLocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openPlacePicker();
                    return true;
                }
            });
            // The checkbox state comes from LocationUtil, not from its own stored value, so it
            // always reflects the location mode actually in use.
            useLocationPreference.setChecked(!locationUtil.isUsingFixedLocation());
            fixedLocationPreference.setEnabled(!useLocationPreference.isChecked());
            useLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = ((Boolean) newValue);

                    // The stored flag is the inverse of the checkbox: unticked means the fixed
                    // place is used.
                    locationUtil.setUseFixedLocation(!checked);
                    fixedLocationPreference.setEnabled(!checked);

                    // Only the index-0 entries change meaning when the location mode switches.
                    Preference splash = findPreference("splash_0");
                    Preference flash = findPreference("flash_0");

                    if (!checked) {
                        // Uses the same placeholder as prependLocationEntry when no fixed place is
                        // stored, so the title matches what a rebuilt screen would show.
                        JaldaViaLocation fixedLocation = LocationUtil.resolveFixedLocation(getActivity(), null);
                        if (fixedLocation == null) {
                            fixedLocation = new JaldaViaLocation();
                            fixedLocation.id = "fixed";
                            fixedLocation.name = getString(R.string.pref_fixed_location);
                        }

                        splash.setTitle(fixedLocation.name);
                        splash.setSummary(null);
                        if (flash != null) {
                            flash.setTitle(fixedLocation.name);
                            flash.setSummary(null);
                        }

                    } else {
                        // When switching back to the device position, the summary shows the last
                        // saved position's name, or nothing if there is none.
                        JaldaViaLocation savedLocation = LocationUtil.getSavedLocation(getActivity());
                        splash.setTitle(getString(R.string.current_location));
                        splash.setSummary(savedLocation == null ? null : savedLocation.name);
                        if (flash != null) {
                            flash.setTitle(getString(R.string.current_location));
                            flash.setSummary(savedLocation == null ? null : savedLocation.name);
                        }
                    }

                    return true;
                }
            });

            // Show the stored fixed location
            JaldaViaLocation fixedLocation = locationUtil.getFixedLocation(null);
            if (fixedLocation != null) {
                fixedLocationPreference.setSummary(fixedLocation.name);
            }
        }
    }
}
