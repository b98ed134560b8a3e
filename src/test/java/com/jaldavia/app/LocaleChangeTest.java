/*
 * Checks that exactly one receiver is registered for a locale change and that, once it has run on
 * the main looper, the existing notification channels carry names taken from the new locale's
 * resources.
 */
package com.jaldavia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The manifest receiver renames the notification channels after a locale change. */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest extends WithStubServer {

    @Test
    public void channelsTakeTheNamesOfTheNewLocale() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every channel starts with the name "old", so each assertion shows a rename rather than
        // an unchanged value.
        nm.createNotificationChannel(new NotificationChannel("splash", "old", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("flash", "old", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("other", "old", NotificationManager.IMPORTANCE_HIGH));

        // The device changes to Dutch, then Android tells the app.
        RuntimeEnvironment.setQualifiers("nl");
        Intent changed = new Intent(Intent.ACTION_LOCALE_CHANGED);
        // Exactly one receiver must match the broadcast, the one declared in the manifest.
        assertEquals(1, shadowOf(app).getReceiversForIntent(changed).size());
        app.sendBroadcast(changed);
        // Runs pending main-looper work so the receiver has finished renaming before the names are
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        // The splash channel is checked against a Dutch literal, while flash and other are
        // compared with strings resolved under the nl qualifier, so the check covers both the
        // fixed text and the resource lookups.
        assertEquals("Regenalarm", nm.getNotificationChannel("splash").getName());
        assertEquals(app.getString(R.string.pref_flash), nm.getNotificationChannel("flash").getName());
        assertEquals(app.getString(R.string.notifications), nm.getNotificationChannel("other").getName());
    }
}
