/*
 * Starts GoogleMapsSplashActivity with the intents that launchers, alarms and the recent-apps list
 * send, with region NL and the intro marked done beforehand. It checks what the activity puts on
 * the map and screen. MapsHost.last() is the map most recently set up, and parts(type) lists its
 * tile overlays, markers or ground overlays. waitFor polls these until the stub server's data has
 * arrived, and idle moves the main looper's clock to drive animations. Three places stand for rain
 * now, rain later and dry, and the tests cover the graph panel, last-hour frames, playback, HD
 * overlays, incoming intents, device fixes and first-run redirects.
 */
package com.jaldavia.app.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.jaldavia.app.OverZoomTileProvider;
import com.jaldavia.app.R;
import com.jaldavia.app.RegionCheckerActivity;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.BusKt;
import com.jaldavia.app.settings.EditFavoritesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stubs.mapshost.MapsHost;

/** The launcher, the rain radar, started as Android starts it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends WithStubServer {
    // Köln: raining now (red); Amsterdam: rain later (orange); Groningen: dry (green).
    static final JaldaViaLocation KOELN = new JaldaViaLocation("2301", "Köln", 50.9375, 6.9603, "DE", null);
    static final JaldaViaLocation AMSTERDAM = new JaldaViaLocation("2101", "Amsterdam", 52.3731, 4.8922, "NL", "NH");
    static final JaldaViaLocation GRONINGEN = new JaldaViaLocation("2103", "Groningen", 53.2194, 6.5665, "NL", "GR");
    Application app;
    SharedPreferences prefs;
    /**
     * Set by launch and replaced after a recreate; view() looks up ids in whichever activity this
     * holds.
     */
    GoogleMapsSplashActivity activity;

    @Before
    public void behindTheChecks() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Region NL and intro_completed let a launch go straight to the radar; firstRunDuties
        // clears them to reach the other paths.
        behindTheLicenceCheck(app)
                .putString(app.getString(R.string.pref_key_region), "NL")
                .putBoolean("intro_completed", true).commit();
    }

    GoogleMapsSplashActivity launch(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(GoogleMapsSplashActivity.class, intent).setup().get();
        return activity;
    }

    MapsHost showing(JaldaViaLocation place) throws Exception {
        // A splash-alarm intent carrying a location shows that place without needing a device fix.
        launch(new Intent("com.jaldavia.app.SPLASH_ALARM").putExtra("location", place));
        // The map existing is not enough, since the forecast frames arrive from the stub server
        // later; more than 20 tile overlays means they are on the map.
        waitFor(() -> MapsHost.last() != null && MapsHost.last().parts(TileOverlay.class).size() > 20);
        return MapsHost.last();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    static void idle(long ms) {
        // Advances the main looper by ms of virtual time and runs every task due in it; animations
        // and delayed posts only move through this.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    java.util.List<String> started() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Drains every started intent and keeps the class names of those with a component;
        // implicit intents are dropped, and the queue is empty afterwards.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    boolean graphShown() {
        // The panel counts as shown only at its resting position, translation 0; any other value,
        // mid-slide included, counts as closed.
        return view(R.id.precipiation_graph).getTranslationX() == 0f;
    }

    @Test
    public void forecastAnimationOpensTheGraphOnRainNow() throws Exception {
        MapsHost host = showing(KOELN);
        TileOverlay first = host.parts(TileOverlay.class).get(0);
        // The map gets each frame's tiles from this provider, so its type decides how tiles beyond
        // the source zoom are served.
        assertTrue(MapsHost.state(first).get("TileProvider") instanceof OverZoomTileProvider);
        Marker marker = host.parts(Marker.class).get(0);
        assertEquals(50.9375, marker.getPosition().latitude, 1e-4);
        assertNotNull(MapsHost.state(marker).get("Icon"));
        String alert = ((TextView) view(R.id.alert_text)).getText().toString();
        // The format argument is left empty and only a three-character prefix is compared, so the
        // check does not depend on what the activity fills in.
        assertTrue(alert, alert.startsWith(app.getString(R.string.splash_raining, "").trim().substring(0, 3)));
        idle(1000);
        // After one second the rain-now state has slid the graph panel into place.
        assertTrue(graphShown());
        String time = ((TextView) view(R.id.image_time)).getText().toString();
        idle(600);
        assertTrue(time.matches("\\d\\d:\\d\\d"));
        // The label reads HH:mm, and 600 ms later a later frame is showing, so the label has moved
        // on.
        assertNotEquals(time, ((TextView) view(R.id.image_time)).getText().toString());
    }

    @Test
    public void dryPlaceKeepsTheGraphClosed() throws Exception {
        MapsHost host = showing(GRONINGEN);
        idle(1000);
        assertFalse(graphShown());
        // Only the first four characters are compared, with --:-- as the format argument, so the
        // value the activity fills in does not matter.
        assertEquals(app.getString(R.string.splash_no_rain, "--:--").substring(0, 4),
                ((TextView) view(R.id.alert_text)).getText().toString().substring(0, 4));
    }

    @Test
    public void unknownPlaceStillShowsItsMarkerAndTheFailure() throws Exception {
        launch(new Intent("com.jaldavia.app.SPLASH_ALARM").putExtra("location",
                new JaldaViaLocation("9999", "Nowhere", 51.5, 5.5, "NL", null)));
        // The wait is for the marker alone, because for id 9999 no tiles ever come; the marker
        // still goes on at the given latitude, 51.5.
        waitFor(() -> MapsHost.last() != null && !MapsHost.last().parts(Marker.class).isEmpty());
        assertEquals(51.5, MapsHost.last().parts(Marker.class).get(0).getPosition().latitude, 1e-6);
        assertTrue(MapsHost.last().parts(TileOverlay.class).isEmpty());
        // The toast uses a custom layout, so its text is read from the R.id.text child and not
        // from the toast itself.
        TextView text = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(app.getString(R.string.temporary_not_available), text.getText().toString());
    }

    @Test
    public void lastHour() throws Exception {
        MapsHost host = showing(KOELN);
        int forecastLayers = host.parts(TileOverlay.class).size();
        view(R.id.last_hour).performClick();
        // The forecast's frames give way to the last hour's 13 (-60 min .. now); the first loop
        // starts at frame 0, so all 13 get a layer before the loop wraps.
        waitFor(() -> host.parts(TileOverlay.class).size() == 13);
        // forecastLayers was read before the click, so this shows the count really fell from the
        // forecast's set to 13.
        assertTrue(forecastLayers > 20);
        idle(100);
        // A further 100 ms leaves the count at 13, so the loop does not add layers on later
        // passes.
        assertEquals(13, host.parts(TileOverlay.class).size());
        assertEquals(View.GONE, view(R.id.expand).getVisibility());
        idle(1000);
        // In last-hour mode the expand control is gone and the graph stays closed, even though
        // Köln has rain now.
        assertFalse(graphShown());
    }

    @Test
    public void lastHourAfterRecreationLoadsItsTiles() throws Exception {
        // A controller is kept here rather than using launch, because recreate needs it.
        ActivityController<GoogleMapsSplashActivity> screen = Robolectric.buildActivity(GoogleMapsSplashActivity.class,
                new Intent("com.jaldavia.app.SPLASH_ALARM").putExtra("location", KOELN)).setup();
        activity = screen.get();
        waitFor(() -> MapsHost.last() != null && MapsHost.last().parts(TileOverlay.class).size() > 20);
        view(R.id.last_hour).performClick();
        MapsHost before = MapsHost.last();
        waitFor(() -> before.parts(TileOverlay.class).size() == 13);
        // A turn of the phone: the screen is made again with the last hour checked.
        activity = screen.recreate().get();
        // The recreated activity sets up a new map, so last() must differ from before and again
        // hold the 13 last-hour frames.
        waitFor(() -> MapsHost.last() != before && MapsHost.last().parts(TileOverlay.class).size() == 13);
        assertTrue(((CompoundButton) view(R.id.last_hour)).isChecked());
        // The map asks a frame for Köln's tile.
        TileOverlay frame = MapsHost.last().parts(TileOverlay.class).get(0);
        // At zoom 8 there are 256 tiles per side: longitude 6.9603 gives x = 186.96/360 × 256 ≈
        // 132.9, so 132, and latitude 50.9375 gives y ≈ 85.8, so 85; that is the tile covering
        // Köln.
        Tile tile = ((TileProvider) MapsHost.state(frame).get("TileProvider")).getTile(132, 85, 8);
        assertEquals(256, tile.width);
    }

    @Test
    public void playPauseAndScrubbing() throws Exception {
        showing(KOELN);
        // After a second the frames are playing, so play starts checked.
        idle(1000);
        CheckBox play = view(R.id.play_pause);
        TextView time = view(R.id.image_time);
        assertTrue(play.isChecked());
        play.performClick();
        assertFalse(play.isChecked());
        String paused = time.getText().toString();
        // Two seconds with play unchecked leave the time label unchanged, so the frames have
        // stopped.
        idle(2000);
        assertEquals(paused, time.getText().toString());
        play.performClick();
        idle(1000);
        assertNotEquals(paused, time.getText().toString());

        View chart = view(R.id.precip_chart);
        // Robolectric does no layout pass, so the chart is given a 250 by 100 box by hand; touches
        // at x 0 and x 240 then fall near the chart's two ends.
        chart.layout(0, 0, 250, 100);
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 10f, 0));
        // Touching down on the chart pauses playback for the scrub, and lifting the finger below
        // turns it back on.
        assertFalse(play.isChecked());
        String atStart = time.getText().toString();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 240f, 10f, 0));
        assertNotEquals(atStart, time.getText().toString());
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240f, 10f, 0));
        assertTrue(play.isChecked());
    }

    @Test
    public void graphPanelAndHd() throws Exception {
        MapsHost host = showing(AMSTERDAM);
        idle(1000);
        // Rain later opens the graph after a second as well, just as rain now does.
        assertTrue(graphShown());
        view(R.id.expand).performClick();
        idle(1000);
        // The expand control toggles the panel: one click closes it, the next opens it again.
        assertFalse(graphShown());
        view(R.id.expand).performClick();
        idle(1000);
        assertTrue(graphShown());

        shadowOf(activity).clickMenuItem(R.id.menu_hd);
        // The HD item writes hd_radar_enabled and swaps the tile frames for ground overlays that
        // carry images, leaving no tile overlay.
        assertTrue(prefs.getBoolean("hd_radar_enabled", false));
        waitFor(() -> host.parts(GroundOverlay.class).stream().anyMatch(g -> MapsHost.state(g).get("Image") != null));
        assertTrue(host.parts(GroundOverlay.class).stream().anyMatch(g -> MapsHost.state(g).get("Image") != null));
        assertTrue(host.parts(TileOverlay.class).isEmpty());

        shadowOf(activity).clickMenuItem(R.id.menu_hd);
        // The default here is true, so reading false proves the value was written and is not
        // merely absent.
        assertFalse(prefs.getBoolean("hd_radar_enabled", true));
        waitFor(() -> host.parts(TileOverlay.class).size() > 20);
        assertTrue(host.parts(TileOverlay.class).size() > 20);
    }

    @Test
    public void launchIntents() throws Exception {
        MapsHost host = showing(KOELN);
        // A MESSAGE_ALARM intent on the running activity shows its title and message in a dialog;
        // alertTitle is looked up by name within the app's package.
        activity.onNewIntent(new Intent("com.jaldavia.app.MESSAGE_ALARM").putExtra("title", "Storm").putExtra("message", "Take care"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Storm", ((TextView) dialog.findViewById(app.getResources().getIdentifier("alertTitle", "id", app.getPackageName()))).getText().toString());
        assertEquals("Take care", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A relaunch from the recent apps list is ignored, its location too.
        activity.onNewIntent(new Intent("com.jaldavia.app.SPLASH_ALARM").putExtra("location", GRONINGEN)
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        // The selected place is still Köln's 2301, so the intent from history did not store
        // Groningen.
        assertEquals("2301", new com.jaldavia.app.util.LocationUtil(app).getSelectedLocation().id);

        // Posting a place on the bus moves the camera there; the target is then compared with half
        // a degree of slack.
        BusKt.showSplashLocation(AMSTERDAM);
        waitFor(() -> Math.abs(host.map().getCameraPosition().target.latitude - 52.3731) < 0.5);
        LatLng target = host.map().getCameraPosition().target;
        assertEquals(52.37, target.latitude, 0.5);
        assertEquals(4.89, target.longitude, 0.5);
    }

    @Test
    public void eachFixOfTheDeviceShowsItsOwnPlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Granting fine location and enabling the network provider let the activity receive the
        // simulated fixes.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // "Current location" is selected (nothing else is): each fix is looked up and shown.
        launch(new Intent(Intent.ACTION_MAIN));
        TextView place = view(R.id.location_button);
        for (JaldaViaLocation near : new JaldaViaLocation[]{AMSTERDAM, KOELN}) {
            idle(6000); // the fixes come at least five seconds apart
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            // Each fix lies 0.01 degrees north of its place, so the marker checked below sits on
            // the fix itself and not on the looked-up place's coordinates.
            fix.setLatitude(near.latitude + 0.01);
            fix.setLongitude(near.longitude);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            java.util.function.BooleanSupplier markerOnTheFix = () -> MapsHost.last().parts(Marker.class).stream()
                    .anyMatch(m -> m.getPosition().latitude == fix.getLatitude());
            // Polls until the button shows the looked-up name and a marker sits exactly on the
            // fix; for the second fix, Köln's name has to replace Amsterdam's.
            waitFor(() -> near.name.equals(place.getText().toString()) && markerOnTheFix.getAsBoolean());
            assertEquals(near.name, place.getText().toString());
            assertTrue(markerOnTheFix.getAsBoolean());
        }
    }

    @Test
    public void firstRunDuties() throws Exception {
        prefs.edit().remove(app.getString(R.string.pref_key_region)).commit();
        launch(new Intent(Intent.ACTION_MAIN));
        // Without a stored region the launch hands over to RegionCheckerActivity and finishes
        // itself.
        assertEquals(RegionCheckerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        prefs.edit().putString(app.getString(R.string.pref_key_region), "NL").putBoolean("intro_completed", false).commit();
        launch(new Intent(Intent.ACTION_MAIN));
        // With the region set but the intro not done, the intro is among the started activities;
        // started() also empties the queue for the next launch.
        assertTrue(started().contains(SplashIntroActivity.class.getName()));

        // Tutorial done, fifth day of use, location allowed but no saved place: the rate prompt
        // shows and the place editor opens.
        prefs.edit().putBoolean("intro_completed", true).commit();
        // opened_counter lives in its own preferences file, not in the defaults; 5 marks the fifth
        // day of use.
        app.getSharedPreferences("shared_pref_feedback", 0).edit().putInt("opened_counter", 5).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing ShadowDialog drops dialogs from the earlier launches, so the latest dialog
        // checked below comes from this launch.
        ShadowDialog.reset();
        launch(new Intent(Intent.ACTION_MAIN));
        // Idling lets posted work start the place editor before the started list is read.
        idle(100);
        java.util.List<String> names = started();
        assertFalse(names.toString(), names.contains(SplashIntroActivity.class.getName()));
        assertTrue(names.toString(), names.contains(EditFavoritesActivity.class.getName()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
