/*
 * Starts three osmdroid map screens, each with a JaldaViaLocation in its "location" extra: the
 * lightning map from the flash alarm intent, the rain radar and the satellite map. Map data and
 * tiles load asynchronously, so every check first polls with until, which advances the main
 * looper's clock and sleeps so worker threads can deliver. The start helper stores each built
 * controller in screen, and closeScreen takes it through pause, stop and destroy and then drains
 * the looper. Before each test the inherited licence-check helper commits its prefs.
 */
package com.jaldavia.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.flash.FlashActivity;
import com.jaldavia.app.flash.FlashHelpActivity;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.splash.SplashActivity;
import com.jaldavia.app.splash.SplashMapFragment;
import com.jaldavia.app.sun.SatelliteActivity;
import com.jaldavia.app.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The osmdroid map screens, each started from its entry against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class OsmMapsTest extends WithStubServer {
    /**
     * Fixed places passed to the screens; Antwerpen and Köln have no region code, Groningen has
     * "GR".
     */
    static final JaldaViaLocation ANTWERPEN = new JaldaViaLocation("2201", "Antwerpen", 51.2194, 4.4025, "BE", null);
    static final JaldaViaLocation GRONINGEN = new JaldaViaLocation("2103", "Groningen", 53.2194, 6.5665, "NL", "GR");
    static final JaldaViaLocation KOELN = new JaldaViaLocation("2301", "Köln", 50.9375, 6.9603, "DE", null);
    Application app;
    ActivityController<? extends Activity> screen;

    @Before
    public void behindTheLicenceCheck() {
        app = RuntimeEnvironment.getApplication();
        behindTheLicenceCheck(app).commit();
    }

    /** The map's tile loads end before the process state is forgotten. */
    @After
    public void closeScreen() throws Exception {
        // screen stays null when a test fails before start, so there is nothing to close; the
        // order pause, stop, destroy follows the activity lifecycle.
        if (screen != null) screen.pause().stop().destroy();
        // Twenty rounds of idling plus 50 ms sleeps give background loads about one second of real
        // time to post back and finish.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    /** Lets the main looper's clock run on in 100 ms steps until the condition holds (at most 60 s of it). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every step, so one that already holds costs nothing.
        // After 600 steps (600 × 100 ms = 60 s of looper time, about 24 s of real sleep) the loop
        // simply ends, and the caller's assertion reports the failure.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            // idleFor runs every main-looper task due within the next 100 ms of the shadow clock,
            // including delayed animation posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets worker threads finish network or tile work and post their
            // results for the next step.
            Thread.sleep(40);
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Stored before setup(), so closeScreen still finds the controller if a later lifecycle
        // step throws.
        screen = controller;
        return controller.setup().get();
    }

    @Test
    public void flashAlarmOpensTheLightningMapCountingToTheNearestStrike() throws Exception {
        Intent alarm = new Intent("com.jaldavia.app.FLASH_ALARM").setPackage(app.getPackageName())
                .putExtra("location", ANTWERPEN);
        // Resolving the implicit alarm intent proves the manifest's intent filter routes the
        // action to FlashActivity, not merely that the class can be started directly.
        assertEquals(FlashActivity.class.getName(), app.getPackageManager().resolveActivity(alarm, 0).activityInfo.name);
        FlashActivity flash = start(FlashActivity.class, alarm);

        // Antwerpen's nearest strike of the last ten minutes lies 13.6 km away: counted up to 13 km,
        // inside the 30 km ring.
        TextView alert = flash.findViewById(R.id.alert_text);
        // Built from the same format resource with 13 and the kilometre unit string, so the check
        // holds in any locale.
        String expected = app.getString(R.string.flash_distance, 13, app.getString(R.string.distance_km));
        until(() -> expected.equals(alert.getText().toString()));
        assertEquals(expected, alert.getText().toString());
        // getCreatedFromResId tells which drawable resource the background was inflated from.
        assertEquals(R.drawable.splash_warning_background,
                shadowOf(flash.findViewById(R.id.flash_button).getBackground()).getCreatedFromResId());

        shadowOf(flash).clickMenuItem(R.id.menu_help);
        assertEquals(FlashHelpActivity.class.getName(), shadowOf(flash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rainRadarPlaysTheForecastFramesAndOpensTheGraphDrawer() throws Exception {
        SplashActivity radar = start(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("location", GRONINGEN));
        SplashMapFragment splash = (SplashMapFragment) radar.getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Once the frames' tiles are in, the time label moves on from the first frame to the next.
        TextView time = radar.findViewById(R.id.image_time);
        // At least two layers must exist before get(1) is safe; the label matching layer 1 shows
        // that playback moved past the first frame.
        until(() -> splash.layers.size() > 1 && splash.layers.get(1).getTime().equals(time.getText().toString()));
        assertEquals(splash.layers.get(1).getTime(), time.getText().toString());

        // Groningen stays dry, so the graph drawer waits for the rain button.
        DrawerLayout drawer = (DrawerLayout) splash.getView();
        View details = radar.findViewById(R.id.details);
        assertFalse(drawer.isOpen(details));
        radar.findViewById(R.id.info_button).performClick();
        until(() -> drawer.isOpen(details));
        assertTrue(drawer.isOpen(details));
        // An alpha of exactly 1 means the graph container is fully shown once the drawer is open.
        assertEquals(1f, radar.findViewById(R.id.graph_container).getAlpha(), 0f);

        // Dragging the graph (25 bars of 10 px) shows the map frame of the bar's time.
        View chart = radar.findViewById(R.id.precip_chart);
        // Touches are sent only once the chart is enabled.
        until(chart::isEnabled);
        // At 250 px wide, each of the 25 bars is 10 px, so x = 50 falls on bar 50 / 10 = 5 and x =
        // 200 on bar 20, the layer indices asserted below.
        chart.layout(0, 0, 250, 100);
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 10f, 0));
        assertEquals(splash.layers.get(5).getTime(), time.getText().toString());
        // All three events share the down time t, so the move and the up belong to the same
        // gesture as the ACTION_DOWN.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200f, 10f, 0));
        assertEquals(splash.layers.get(20).getTime(), time.getText().toString());
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200f, 10f, 0));
    }

    @Test
    public void satelliteMapShowsThePlaceAndSwitchesToRadarWithClouds() throws Exception {
        SatelliteActivity sat = start(SatelliteActivity.class, new Intent(app, SatelliteActivity.class).putExtra("location", KOELN));
        MapFragment map = (MapFragment) sat.getSupportFragmentManager().findFragmentById(R.id.fragment);
        TextView time = sat.findViewById(R.id.image_time);

        // Layers alone are not enough; the time label becomes visible only once a frame is shown.
        until(() -> !map.layers.isEmpty() && time.getVisibility() == View.VISIBLE);
        assertEquals("Köln", ((TextView) sat.findViewById(R.id.location_button)).getText().toString());
        // Index 0 is the base layer; its name prefix tells satellite imagery from the
        // radar-and-cloud set.
        assertTrue(map.layers.get(0).layerName.startsWith("sat_"));
        // The label must show the time of one of the loaded layers, whichever frame is current.
        assertTrue(map.layers.stream().anyMatch(l -> l.getTime().equals(time.getText().toString())));

        sat.findViewById(R.id.toggle_radar).performClick();
        // After the toggle the first layer's prefix changes from "sat_" to "radcloud_", which
        // shows the set was swapped.
        until(() -> map.layers.get(0).layerName.startsWith("radcloud_"));
        assertTrue(map.layers.get(0).layerName.startsWith("radcloud_"));
        assertTrue(map.layers.stream().anyMatch(l -> l.getTime().equals(time.getText().toString())));
    }
}
