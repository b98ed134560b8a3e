package com.jaldavia.app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.ads.GdprConsentHandlingKt;
import com.jaldavia.app.consent.SubscribeActivity;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.settings.SettingsActivity;
import com.jaldavia.app.splash.SplashActivity;
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

/** J16: the menu, opened from the pro radar screen's settings button, and its items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends WithStubServer {

    private org.robolectric.android.controller.ActivityController<SplashActivity> radarController;

    /** The radar map's tile loads end before the process state is forgotten. */
    @org.junit.After
    public void closeRadar() throws Exception {
        if (radarController != null) radarController.pause().stop().destroy();
        for (int i = 0; i < 20; i++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50); }
    }

    @Test
    public void proRadarSettingsButtonOpensTheMenuWhoseItemsOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        behindTheLicenceCheck(app).commit();

        JaldaViaLocation place = new JaldaViaLocation();
        place.id = "2101";
        place.name = "Amsterdam";
        radarController = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).putExtra("location", place)).setup();
        SplashActivity radar = radarController.get();
        com.jaldavia.app.splash.pro.SplashMapFragment pro = new com.jaldavia.app.splash.pro.SplashMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedLocation", place);
        pro.setArguments(args);
        radar.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, pro).commitNow();

        assertTrue(radar.findViewById(R.id.settings).performClick());
        Intent menuIntent = shadowOf(radar).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();

        menu.findViewById(R.id.notifications).performClick();
        Intent tutorial = shadowOf(menu).getNextStartedActivity();
        assertEquals("com.jaldavia.splash.ACTION_TUTORIAL", tutorial.getAction());
        assertEquals(app.getPackageName(), tutorial.getPackage());

        menu.findViewById(R.id.feedback).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.menu_subscriptions).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.how_to_use).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Privacy: the app's consent code opens the SDK's privacy manager once the SDK is ready.
        boolean[] ready = {false};
        GdprConsentHandlingKt.whenInitialized(app, () -> { ready[0] = true; return kotlin.Unit.INSTANCE; });
        waitFor(() -> ready[0]);
        while (shadowOf(app).getNextStartedActivity() != null) { }
        while (shadowOf(menu).getNextStartedActivity() != null) { }
        // On a first run the SDK opens its notice itself; as if the user had left it.
        com.selmemex.mobilesdk.PrivacySdk.INSTANCE.setActive(false);
        menu.findViewById(R.id.privacy).performClick();
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertNotNull(privacy);
        assertEquals(ParentHomeScreen.class.getName(), privacy.getComponent().getClassName());
    }
}
