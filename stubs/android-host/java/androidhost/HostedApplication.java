// The Android host's part of a process start, which Robolectric leaves out; the tests and the start share it.
package androidhost;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.jaldavia.app.JaldaViaApplication;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The manifest's Application as Android starts it in a new process (Robolectric creates this one in
 * its place, through src/test/resources/robolectric.properties). Before Application.onCreate,
 * Android names the process after the package and creates each ContentProvider of the manifest,
 * higher initOrder first: FirebaseInitProvider starts Firebase, ProcessLifecycleOwnerInitializer
 * the process's foreground tracking, androidx.startup's InitializationProvider WorkManager.
 * Robolectric does neither, and it keeps one class loader for many tests, so the singletons those
 * providers start are first forgotten, as a new process starts without them.
 */
public class HostedApplication extends JaldaViaApplication {

    private boolean started;

    @Override
    public void onCreate() {
        // Android calls onCreate once; a test may call it again as a restart.
        if (!started) {
            started = true;
            startProcess();
        }
        super.onCreate();
    }

    @SuppressWarnings("unchecked")
    private void startProcess() {
        getApplicationInfo().processName = getPackageName();
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
        try {
            ReflectionHelpers.<AtomicBoolean>getStaticField(Class.forName("androidx.lifecycle.LifecycleDispatcher"), "sInitialized").set(false);
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
