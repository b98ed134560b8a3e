/*
 * Robolectric checks of the first-start tutorial and the two help screens. The first test stores a
 * region through behindTheLicenceCheck and lets the launcher activity start the intro. It then
 * moves that intro's pager to the last page and follows BaseIntroductionActivity.isIntroPending
 * across a pause, the close click and a final pause. The second test builds each help activity,
 * checks its image, and finishes it through up navigation.
 */
package com.jaldavia.app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.flash.FlashHelpActivity;
import com.jaldavia.app.intro.BaseIntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The tutorial from the launcher's first start, and the help screens. */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndHelpTest extends WithStubServer {

    /**
     * Built for each test instance and used below for preferences, string lookups and the package
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartShowsTheTutorialPagesAndClosingStoresIntroCompleted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the region is stored before the launcher is created on
        // the next lines.
        behindTheLicenceCheck(app).putString(app.getString(R.string.pref_key_region), "NL").commit();
        assertTrue(BaseIntroductionActivity.isIntroPending(app));
        GoogleMapsSplashActivity launcher = Robolectric.buildActivity(GoogleMapsSplashActivity.class).create().get();
        // Each getNextStartedActivity call takes the next queued start, so the loop below drops
        // queued intents that carry no component until it reaches the intro.
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        // The location permission request comes too.
        while (intro.getComponent() == null) intro = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashIntroActivity.class.getName(), intro.getComponent().getClassName());
        // The menu's way in: the action resolves to the same screen.
        Intent tutorial = new Intent("com.jaldavia.splash.ACTION_TUTORIAL").setPackage(app.getPackageName());
        // resolveActivity goes through the manifest's intent filters, and setPackage keeps the
        // match inside this app.
        assertEquals(SplashIntroActivity.class.getName(),
                app.getPackageManager().resolveActivity(tutorial, 0).activityInfo.name);

        // Built from the launcher's own intent, so the intro sees the same extras; setup() takes
        // it through create, start and resume.
        ActivityController<SplashIntroActivity> controller = Robolectric.buildActivity(SplashIntroActivity.class, intro).setup();
        SplashIntroActivity screen = controller.get();
        ViewPager pager = screen.findViewById(R.id.pager);
        View indicator = screen.findViewById(R.id.indicator);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Index 5 is the last of the six pages. The jump is not smoothed, and idling the main
        // looper lets the posted page-change work run before the visibilities are read.
        pager.setCurrentItem(5, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.close).getVisibility());

        // Leaving mid-tutorial keeps it pending; closing completes it.
        controller.pause().resume();
        // A pause and resume in the middle of the pages leaves the flag as it was.
        assertTrue(BaseIntroductionActivity.isIntroPending(app));
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
        controller.pause();
        // This is checked only after the finishing screen has paused, so it proves the completion
        // is stored by then, not that the click stored it.
        assertFalse(BaseIntroductionActivity.isIntroPending(app));
    }

    @Test
    public void helpScreensShowTheirImageAndCloseByUp() {
        // Both screens go through the same steps, and their simple names label each failing
        // assert.
        for (Class<? extends androidx.appcompat.app.AppCompatActivity> help
                : java.util.Arrays.asList(SplashHelpActivity.class, FlashHelpActivity.class)) {
            androidx.appcompat.app.AppCompatActivity screen = Robolectric.buildActivity(help).setup().get();
            View image = screen.findViewById(R.id.image);
            assertNotNull(help.getSimpleName(), image);
            assertEquals(View.VISIBLE, image.getVisibility());
            // Called directly rather than through a toolbar click.
            screen.onSupportNavigateUp();
            assertTrue(help.getSimpleName(), screen.isFinishing());
        }
    }
}
