/*
 * Reaches the menu the way a user does: the launcher starts with the region and intro flags
 * committed, then its settings button is tapped. Each menu item is then clicked and the intent or
 * dialog it produces is checked. menuFromTheLauncher is public and static, so other tests can
 * reach the menu the same way. The privacy item comes last, because it needs the consent SDK to be
 * initialised and both started-activity queues to be emptied first.
 */
package com.jaldavia.app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.ads.GdprConsentHandlingKt;
import com.jaldavia.app.consent.SubscribeActivity;
import com.jaldavia.app.settings.SettingsActivity;
import com.jaldavia.app.splash.GoogleMapsSplashActivity;
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

/** The menu, opened from the launcher's settings button, and its items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends WithStubServer {

    /**
     * The app's start (region chosen, tutorial done) and a tap on the launcher's settings button;
     * the intent that opens the menu.
     */
    public static Intent menuFromTheLauncher(Application app) {
        // The region and intro flags are committed before the launcher is built, because it reads
        // them as it starts.
        behindTheLicenceCheck(app).putString(app.getString(R.string.pref_key_region), "NL")
                .putBoolean("intro_completed", true).commit();
        GoogleMapsSplashActivity launcher = Robolectric.buildActivity(GoogleMapsSplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // The empty body drains every intent the launcher started during setup, so the next read
        // returns only the intent from the settings click.
        while (shadowOf(launcher).getNextStartedActivity() != null) { }
        // performClick returns true only when a click listener handled the click.
        assertTrue(launcher.findViewById(R.id.settings).performClick());
        Intent menuIntent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the settings button starts a screen", menuIntent);
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        return menuIntent;
    }

    @Test
    public void launcherSettingsButtonOpensTheMenuWhoseItemsOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent menuIntent = menuFromTheLauncher(app);

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();

        menu.findViewById(R.id.notifications).performClick();
        Intent tutorial = shadowOf(menu).getNextStartedActivity();
        // The tutorial is an implicit action confined to the app's own package; both parts are
        // checked.
        assertEquals("com.jaldavia.splash.ACTION_TUTORIAL", tutorial.getAction());
        assertEquals(app.getPackageName(), tutorial.getPackage());

        menu.findViewById(R.id.feedback).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.menu_subscriptions).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.how_to_use).performClick();
        // This item opens a dialog in place rather than starting a screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Privacy: the app's consent code opens the SDK's privacy manager once the SDK is ready.
        boolean[] ready = {false};
        // The flag is set from the callback; the lambda returns Unit.INSTANCE because it
        // implements a Kotlin function returning Unit.
        GdprConsentHandlingKt.whenInitialized(app, () -> { ready[0] = true; return kotlin.Unit.INSTANCE; });
        waitFor(() -> ready[0]);
        // Both the application's and the menu's queues are drained, so the only intent left to
        // read is the one the privacy click starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        while (shadowOf(menu).getNextStartedActivity() != null) { }
        // On a first run the SDK opens its notice itself; as if the user had left it.
        com.selmemex.mobilesdk.PrivacySdk.INSTANCE.setActive(false);
        menu.findViewById(R.id.privacy).performClick();
        // The privacy manager is started through the application context, so it is read from the
        // application's queue and not the menu's.
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertNotNull(privacy);
        assertEquals(ParentHomeScreen.class.getName(), privacy.getComponent().getClassName());
    }
}
