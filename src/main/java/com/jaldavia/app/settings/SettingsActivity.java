/*
 * Holds the settings screen and installs a bundled notification sound. Static helpers read
 * notification flags from the default SharedPreferences. installRawSoundRingtone copies a raw
 * sound into the app's external notifications folder and registers it in MediaStore. It then
 * stores the sound's content URI under a preference key, but only if that key is still unset.
 * onCreate installs the sound and hosts SettingsFragment. onPause pushes the chosen units into
 * UnitsUtil and hands the changes to PushNotificationsService.
 */
package com.jaldavia.app.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.fcm.PushNotificationsService;
import com.jaldavia.app.util.UnitsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SettingsActivity extends BaseActivity {

    /**
     * Assigned in onCreate and read in onPause to pass the unit choices on.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Notifications count as on when the key has never been written.
     */
    public static boolean isNotificationsEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("enable_notifications", true);
    }

    /**
     * Night notifications count as off when the key has never been written.
     */
    public static boolean isNightNotificationsEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("notifications_night", false);
    }

    public static void installSplashRingtone(Context mContext) {
        // The raw resource "splash" becomes the file "splash.ogg", and its URI goes under the key
        // "notifications_new_message_ringtone".
        installRawSoundRingtone(mContext, "splash", "notifications_new_message_ringtone", "splash");
    }

    /**
     * Returns quietly when the raw resource or the storage folder is missing. The preference is
     * written at most once: later calls stop at the null check on prefKey.
     */
    private static void installRawSoundRingtone(Context mContext, String resource, String prefKey, String title) {
        // getIdentifier returns 0 when no raw resource of that name exists in the package.
        int rawid = mContext.getResources().getIdentifier(resource, "raw", mContext.getPackageName());
        if (rawid == 0) return; // Resource not available

        // getExternalFilesDir returns null when shared storage is not available.
        File myDir = mContext.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
        if (myDir == null) return; // External files dir not available

        File file = new File(myDir, resource + ".ogg");
        Uri newUri = null;
        // The copy and the MediaStore insert happen only on the first run. On later runs newUri
        // stays null, and the URI is found by the path query further down.
        if (!file.exists()) {
            try {
                AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(rawid);
                try (final FileInputStream inputStream = new FileInputStream(fd.getFileDescriptor());
                     final FileChannel src = inputStream.getChannel();
                     final FileChannel dst = new FileOutputStream(file).getChannel()) {
                    // A raw resource is a slice of a larger file, so only fd.getLength() bytes are
                    // copied, starting at fd.getStartOffset(), rather than the whole descriptor.
                    src.transferTo(fd.getStartOffset(), fd.getLength(), dst);
                } finally {
                    // Runs even when the copy throws, so the descriptor is never left open.
                    fd.close();
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Delete an old entry for the same file
                mContext.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});

                // insert can return null. In that case newUri stays null and the query below is
                // tried.
                newUri = mContext.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } catch (IOException | SecurityException e) {
                // A failed copy or a denied MediaStore write is only logged. The method still goes
                // on to the preference step.
                Log.e("SettingsActivity", "Could not setup ringtone", e);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Ringtone already set, quit setting it
        if (prefs.getString(prefKey, null) != null) {
            return;
        }

        try {
            // Only when a default notification sound is set
            Uri defaultNotificationSound = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
            // If the device has no default notification sound, the preference is left unset.
            if (defaultNotificationSound != null) {
                if (newUri == null) {
                    // Last attempt to query the URI
                    Uri mediaStoreUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String[] mediaStoreColumns = {MediaStore.Audio.Media._ID};
                    String mediaStoreQuery = MediaStore.Audio.Media.DATA + " = ?";
                    // Looks up the MediaStore row whose DATA column equals the copied file's
                    // absolute path.
                    Cursor cursor = mContext.getContentResolver().query(mediaStoreUri, mediaStoreColumns, mediaStoreQuery, new String[]{file.getAbsolutePath()}, null);
                    if (cursor != null && cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        newUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // No row was found, so nothing is stored. The preference stays null, and
                        // the next call tries again.
                        return;
                    }
                }

                // Store the ringtone in the preferences
                if (newUri != null) {
                    // commit() writes synchronously, so the value is on disk before this method
                    // returns.
                    prefs.edit().putString(prefKey, newUri.toString()).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation. The file-exists check and the preference check make repeat calls
        // do little.
        installSplashRingtone(this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.single_fragment);

        // After a recreation the fragment manager restores the fragment itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment, new SettingsFragment(), null)
                    .commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected String getScreenName() {
        // Screen name handed to BaseActivity.
        return "instellingen";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The defaults here must match the ones the preference XML uses. Otherwise UnitsUtil could
        // differ from what the screen shows.
        UnitsUtil.setTemperatureUnit(sharedPreferences.getString("unit_temperature", "celsius"));
        UnitsUtil.setDistanceUnit(sharedPreferences.getString("unit_distance", "metric"));
        UnitsUtil.setWindUnit(sharedPreferences.getString("unit_wind", "beaufort"));

        // Runs each time the screen leaves the foreground, so changes made here are passed on
        // without a separate save action.
        PushNotificationsService.enqueueSubscriptionUpdate(this);
        super.onPause();
    }

}
