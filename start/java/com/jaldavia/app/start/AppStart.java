package com.jaldavia.app.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubServer;

/**
 * The app's start on this machine (README): Robolectric plays Android. It starts the replacement
 * server from stubs/, points the app at it (system property jaldavia.server), lets Android create
 * the Application from the manifest, starts the MAIN/LAUNCHER activity, lets it settle, writes a
 * PNG of the screen to target/screen.png and prints the screen's texts. The consent SDK's licence
 * check stays in force: the replacement server refuses the app id, so, as for a new user, the
 * launcher asks for no consent, and on a first start (no region from a SIM here) it finishes into
 * the region chooser, whose screen is the one printed.
 * Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        System.setProperty("jaldavia.server", server.getBaseUrl());
        System.out.println("replacement server: " + server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        billinghost.PlayBillingHost.install(app);
        System.out.println("application: " + app.getClass().getName());
        settle(3000);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            System.out.println("no MAIN/LAUNCHER activity in the manifest yet");
            return;
        }
        String name = launchers.get(0).activityInfo.name;
        launch.setClassName(app, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        settle(8000);
        // As Android does: when the screen finished on its way to another (e.g. the region chooser
        // on a first start), that one comes to the front.
        Intent next;
        while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && next.getComponent() != null) {
            name = next.getComponent().getClassName();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(name);
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            settle(5000);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen of " + name + ": " + png.getAbsolutePath());
        printTexts(root);
    }

    /** Runs the main looper while the app's background requests come back. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
