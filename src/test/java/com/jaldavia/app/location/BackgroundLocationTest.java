/*
 * Checks two things under Robolectric. First, after the location update service registers, a fix
 * from the network provider makes the unique work "location_update_job" succeed, saves the
 * looked-up place with the fix's own coordinates and queues exactly one subscription-update
 * intent. Second, the manifest names BackupAgent as the backup agent, with the prefs name it backs
 * up. The first test clears the recording job scheduler's static list before it registers, so
 * intents queued by earlier tests cannot reach its final assertion.
 */
package com.jaldavia.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.fcm.PushJobsTest;
import com.jaldavia.app.util.BackupAgent;
import com.jaldavia.app.util.LocationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;


/** Background location (register, the provider's result, the work), and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest extends WithStubServer {

    @Test
    @Config(shadows = PushJobsTest.RecordingJobScheduler.class)
    public void fixFromTheProviderIsLookedUpSavedAndQueuesTheSubscriptionUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The recorded list is static and outlives single tests, so it must be emptied here for
        // the final comparison to expect exactly one action.
        PushJobsTest.RecordingJobScheduler.work.clear();
        // The permission and the enabled network provider are set before register is called, so
        // registering happens on a device that allows and offers network fixes.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(LocationUpdateService.Companion.register(app));

        // The fused location stand-in (stubs/location-host) has the fix delivered by LocationManager.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.94);
        fix.setLongitude(6.96);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listeners registered with this manager; its 50.94 and
        // 6.96 come back below as the saved coordinates.
        Shadows.shadowOf(manager).simulateLocation(fix);

        // The receiver's unique work runs to its end.
        waitFor(() -> WorkInfo.State.SUCCEEDED.equals(workState(app)));
        assertEquals(WorkInfo.State.SUCCEEDED, workState(app));
        JaldaViaLocation saved = LocationUtil.getSavedLocation(app);
        assertEquals("2301", saved.id);
        assertEquals("Köln", saved.name);
        // A delta of 0 demands exact equality, so the saved location must keep the fix's
        // coordinates and not any rounded or looked-up ones.
        assertEquals(50.94, saved.latitude, 0);
        assertEquals(6.96, saved.longitude, 0);
        List<String> queued = new ArrayList<>();
        // Only actions are compared; List.toString gives "[action]", so a missing or an extra
        // intent makes the string differ.
        for (Intent work : PushJobsTest.RecordingJobScheduler.work) queued.add(work.getAction());
        assertEquals("[com.jaldavia.app.UPDATE_SUBSCRIPTIONS]", queued.toString());
    }

    /**
     * Returns the state only when exactly one WorkInfo exists under the unique name; none, several
     * or a failed future give null, which lets waitFor keep polling instead of throwing.
     */
    private static WorkInfo.State workState(Context app) {
        try {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("location_update_job").get();
            return work.size() == 1 ? work.get(0).getState() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void manifestNamesTheBackupAgentOfTheServiceIdPrefs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ApplicationInfo carries the manifest's backup agent entry, so this checks the manifest
        // and not just the class.
        assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        assertEquals("backed_up_shared_prefs", BackupAgent.Companion.getPrefsName());
    }
}
