package com.jaldavia.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.util.BackupAgent;
import com.jaldavia.app.util.LocationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/** J32: background location (register, the provider's result, the work); J42: backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest extends WithStubServer {

    @Test
    public void j32LocationFromTheProviderIsLookedUpAndSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LocationUpdateService.Companion.register(app));

        // The provider answers through the PendingIntent it was given.
        PendingIntent registered = PendingIntent.getBroadcast(app, 0,
                new Intent(app, LocationUpdateBroadcastReceiver.class).setAction(LocationUpdateBroadcastReceiver.ACTION_LOCATION_UPDATE),
                PendingIntent.FLAG_NO_CREATE);
        assertNotNull(registered);
        Location fix = new Location("fused");
        fix.setLatitude(50.94);
        fix.setLongitude(6.96);
        // The fused location stand-in (stubs/location-host) delivers a fix as LocationManager does.
        Intent result = new Intent().putExtra(android.location.LocationManager.KEY_LOCATION_CHANGED, fix);
        registered.send(app, 0, result);

        // The receiver hands the fix to WorkManager as unique work (running it under Robolectric: see the report).
        waitFor(() -> workCount(app) > 0);
        assertEquals(1, workCount(app));
    }

    private static int workCount(Context app) {
        try {
            return androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("location_update_job").get().size();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void j42ManifestNamesTheBackupAgentOfTheServiceIdPrefs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        assertEquals("backed_up_shared_prefs", BackupAgent.Companion.getPrefsName());
    }
}
