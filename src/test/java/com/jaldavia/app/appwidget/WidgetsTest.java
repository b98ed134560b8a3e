/*
 * Runs the home-screen widgets against Robolectric's AppWidgetManager and the stub server. A test
 * places a widget with place, stores its place where the provider looks for it, and then runs the
 * update path: a started WidgetUpdateService, or a queued JobIntentService job that
 * runTheJob-style helper runJob executes on its own thread. Views are then read from the host's
 * rendering of the widget, and taps go through the pending intents to the next started activity.
 * The place ids are shared with the stub server's data, so that Amsterdam is "2101", Rotterdam
 * "2102" and Köln "2301". The tests also cover the widget configuration and the favourites editor,
 * which both pick the first favourite in the list.
 */
package com.jaldavia.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.api.LocationDataRequest;
import com.jaldavia.app.api.SplashRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.model.Splash;
import com.jaldavia.app.settings.EditFavoritesActivity;
import com.jaldavia.app.splash.GoogleMapsSplashActivity;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.LocationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;

/** The home-screen widgets, hosted by Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends WithStubServer {

    /**
     * Every test uses the same application object, which owns the preferences, the job scheduler
     * and the queues of started components.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * The ids, names and coordinates match places the stub server knows, so updates for these
     * locations get answers.
     */
    private static final JaldaViaLocation KOELN = new JaldaViaLocation("2301", "Köln", 50.9375, 6.9603, "DE", "NW-K");
    private static final JaldaViaLocation ANTWERPEN = new JaldaViaLocation("2201", "Antwerpen", 51.2194, 4.4025, "BE", "VAN");
    private static final JaldaViaLocation AMSTERDAM = new JaldaViaLocation("2101", "Amsterdam", 52.3731, 4.8922, "NL", "NH");

    /** As in a new process: JobIntentService has no enqueuer bound to an earlier test's scheduler. */
    @Before
    public void newProcess() {
        // The map is a static field of JobIntentService, so it outlives each test; it is reached
        // by reflection and emptied before every test.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /** The host places a widget: it binds the id with the provider's info (res/xml, mdpi) and sends APPWIDGET_UPDATE. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout, int minWidth, int minHeight) {
        // The shadow returns the new widget id; the info set next then adds the minimum size,
        // which the stock info lacks.
        int id = shadowOf(manager).createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        // Stored after the widget is created, so the provider sees the size and the ComponentName
        // of its own class.
        shadowOf(manager).putWidgetInfo(id, info);
        return id;
    }

    private View view(int widgetId, int viewId) {
        // getViewFor gives the view the host last rendered; before the first update it is null,
        // and this helper then throws.
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        // Until the app's first update the host shows no view.
        View root = shadowOf(manager).getViewFor(widgetId);
        // An empty string rather than a crash lets waits and assertions run before the first
        // update.
        return root == null ? "" : ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /** As the job scheduler does: the queued job runs the service's work on a worker thread. */
    private void runJob(Class<? extends JobIntentService> service, int jobId) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Fails at once when the code under test queued no job under this id, instead of running
        // the service anyway.
        JobInfo job = scheduler.getPendingJob(jobId);
        assertNotNull("job " + jobId + " queued", job);
        // Also checks that the job id belongs to the expected service, because the ids 1002, 1003
        // and 1004 each stand for one service.
        assertEquals(service.getName(), job.getService().getClassName());
        // Cancelling removes the job from the scheduler, so a later check of pending jobs only
        // sees new work.
        scheduler.cancel(jobId);
        JobIntentService instance = Robolectric.buildService(service).create().get();
        // onHandleWork is protected in JobIntentService, so it is reached by reflection and made
        // accessible.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                work.invoke(instance, new Intent());
            } catch (ReflectiveOperationException e) {
                // invoke throws checked exceptions; wrapping them lets the lambda compile and
                // still fails the worker with the cause.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // The test goes on only after the worker has finished, so every view update made by the
        // job is in place.
        waitFor(() -> !worker.isAlive());
    }

    /** As Android does with a started IntentService: onStartCommand hands the intent to its worker. */
    private WidgetUpdateService startUpdateService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails if no service was started, since getComponent on a null intent throws, or if
        // another service came first.
        assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());
        // Creates the service with the started intent and delivers it with flags 0 and start id 1,
        // as the system does for a first start.
        WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1).get();
        // Empties the queue, so the next getNextStartedService call only returns a start made
        // after this point.
        while (shadowOf(app).getNextStartedService() != null) { /* drop repeats of the same start */ }
        return service;
    }

    /** Runs the started update service until its worker has handled the intent and stopped it. */
    private void runStartedUpdateService() throws InterruptedException {
        WidgetUpdateService service = startUpdateService();
        // The worker calls stopSelf after handling the intent, so this wait ends when the update
        // has finished.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private Intent tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // Idling the main looper lets the click's pending intent run before the started activity
        // is read; null is returned if nothing started.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void weatherWidgetShowsItsPlaceAndItsTapsOpenThePlaceTheEditorAndTheRainAlarm() throws Exception {
        // A minimum size of 300 by 150 is also sent as the widget's options, so the provider lays
        // out for that size and shows the third forecast block and the alarm button.
        int id = place(WeatherWidgetProvider3.class, R.layout.widget_current_weather, 300, 150);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150);
        manager.updateAppWidgetOptions(id, size);
        // The widget's place is stored under its id as a string, in the preferences the update
        // service reads.
        app.getSharedPreferences("widget_shared_prefs", 0).edit().putString(String.valueOf(id), "2101").commit();

        runStartedUpdateService();

        // The expected values come from the same stub answer that the widget showed, so the test
        // does not depend on any particular temperature.
        LocationData data = Call.<LocationData>run((ok, err) -> new LocationDataRequest("2101", ok, err)).result;
        assertEquals("Amsterdam", text(id, R.id.location_name));
        assertEquals(app.getString(R.string.degrees, data.obs.temperature), text(id, R.id.current_temp));
        assertEquals(app.getString(R.string.degrees, data.daypart.get(0).temperature), text(id, R.id.temperature_big_1));
        assertEquals(View.VISIBLE, view(id, R.id.forecast3).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.widget_alarm).getVisibility());

        Intent body = tap(id, R.id.day_part_container);
        // Tapping the body opens the app's launch activity with the widget's place as the
        // "location" extra.
        assertEquals("2101", ((JaldaViaLocation) body.getParcelableExtra("location")).id);
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), body.getComponent());
        Intent name = tap(id, R.id.location_name);
        assertEquals(EditFavoritesActivity.class.getName(), name.getComponent().getClassName());
        // The editor gets the widget id, so that it knows which widget's place to change.
        assertEquals(id, name.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Intent alarm = tap(id, R.id.widget_alarm);
        assertEquals("com.jaldavia.app.SPLASH_ALARM", alarm.getAction());
        assertEquals("2101", ((JaldaViaLocation) alarm.getParcelableExtra("location")).id);

        // For a weather widget, the editor opened by the name stores the picked favourite and queues the update.
        new FavoritesUtil(app, "my_locations").saveLocation(KOELN, false);
        // The intent that the name tap started is reused to open the editor, as the host would.
        pickFirstFavourite(Robolectric.buildActivity(EditFavoritesActivity.class, name));
        assertEquals("2301", app.getSharedPreferences("widget_shared_prefs", 0).getString(String.valueOf(id), null));
        // Job 1002 is the update that the editor queued; running it redraws the widget with Köln.
        runJob(WidgetUpdateJobService.class, 1002);
        assertEquals("Köln", text(id, R.id.location_name));
    }

    @Test
    public void weatherWidgetRefreshShowsUpdatingThenNewDataAndAFailureShowsNotAvailable() throws Exception {
        // At 110 by 40 the refresh button and the updating indicator share the same slot.
        int id = place(WeatherWidgetProvider1.class, R.layout.widget_current_weather, 110, 40);
        app.getSharedPreferences("widget_shared_prefs", 0).edit().putString(String.valueOf(id), "2101").commit();
        runStartedUpdateService();

        // Refresh: the button's broadcast reaches the receiver, which starts the service for this widget.
        app.getSharedPreferences("widget_shared_prefs", 0).edit().putString(String.valueOf(id), "2102").commit();
        view(id, R.id.refresh).performClick();
        ShadowLooper.idleMainLooper();
        // Only the service is started here, without waiting for it to stop, so that the updating
        // state can be seen while the worker is still busy.
        WidgetUpdateService refresh = startUpdateService();
        // The indicator is set from the worker thread, so the test polls until the host shows it.
        waitFor(() -> shadowOf(manager).getViewFor(id).findViewById(R.id.widget_updating).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(id, R.id.widget_updating).getVisibility());
        assertEquals(View.GONE, view(id, R.id.refresh).getVisibility());
        waitFor(() -> shadowOf(refresh).isStoppedBySelf());
        // The stored place was changed to "2102" before the tap, so the new name proves that the
        // refresh loaded the new place.
        assertEquals("Rotterdam", text(id, R.id.location_name));
        assertEquals(View.GONE, view(id, R.id.widget_updating).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.refresh).getVisibility());

        // A place the server does not know: the name says the data is not available.
        app.getSharedPreferences("widget_shared_prefs", 0).edit().putString(String.valueOf(id), "9999").commit();
        view(id, R.id.refresh).performClick();
        ShadowLooper.idleMainLooper();
        runStartedUpdateService();
        // For id "9999" the server has no data, and the name field shows the not-available text
        // instead of a place.
        assertEquals(app.getString(R.string.temporary_not_available), text(id, R.id.location_name));
    }

    @Test
    public void eachWeatherWidgetsRainAlarmOpensItsOwnPlace() throws Exception {
        int amsterdam = place(WeatherWidgetProvider3.class, R.layout.widget_current_weather, 300, 150);
        int koeln = place(WeatherWidgetProvider3.class, R.layout.widget_current_weather, 300, 150);
        // Both ids are stored in one commit, so that a single update run covers both widgets.
        app.getSharedPreferences("widget_shared_prefs", 0).edit()
                .putString(String.valueOf(amsterdam), "2101").putString(String.valueOf(koeln), "2301").commit();
        // One start updates every placed widget; startUpdateService drops the repeated starts that
        // the second placement added.
        runStartedUpdateService();
        assertEquals("2101", ((JaldaViaLocation) tap(amsterdam, R.id.widget_alarm).getParcelableExtra("location")).id);
        // Each widget's alarm intent carries its own place, not the place of the widget updated
        // last.
        assertEquals("2301", ((JaldaViaLocation) tap(koeln, R.id.widget_alarm).getParcelableExtra("location")).id);
    }

    @Test
    public void weatherWidgetUpdatesGoToTheJobQueueWhileTheLauncherIsShown() throws Exception {
        // behindTheLicenceCheck returns an open editor; the region and the finished intro let the
        // launcher show itself instead of moving on to an intro.
        behindTheLicenceCheck(app).putString(app.getString(R.string.pref_key_region), "NL").putBoolean("intro_completed", true).commit();
        ActivityController<?> launcher = Robolectric.buildActivity(GoogleMapsSplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        place(WeatherWidgetProvider1.class, R.layout.widget_current_weather, 110, 40);
        // While the launcher is in front, placing a widget queues job 1002 instead of starting the
        // service.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1002));
        assertNull(shadowOf(app).getNextStartedService());

        // Once the launcher is no longer shown, the process is in the background again.
        launcher.pause().stop();
        // Advances the main looper clock by one second, so delayed work that follows the stop can
        // run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        place(WeatherWidgetProvider1.class, R.layout.widget_current_weather, 110, 40);
        // Now in the background, the placement starts WidgetUpdateService directly.
        assertEquals(WidgetUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void weatherWidgetOnCurrentLocationUsesTheSavedPlace() throws Exception {
        new LocationUtil(app).saveLocation(ANTWERPEN);
        int id = place(WeatherWidgetProvider2.class, R.layout.widget_current_weather, 250, 110);
        // "current_location" in place of an id makes the widget use the location saved by
        // LocationUtil.
        app.getSharedPreferences("widget_shared_prefs", 0).edit().putString(String.valueOf(id), "current_location").commit();
        runStartedUpdateService();
        assertEquals("Antwerpen", text(id, R.id.location_name));
        assertEquals(View.VISIBLE, view(id, R.id.current_location_icon).getVisibility());
        // The tap passes the place under the id "current", not the saved location's own id "2101".
        assertEquals("current", ((JaldaViaLocation) tap(id, R.id.day_part_container).getParcelableExtra("location")).id);
    }

    @Test
    public void rainRadarWidgetDrawsTheChartAndTimeLabelsOfItsPlace() throws Exception {
        new LocationUtil(app).saveLocation(AMSTERDAM);
        int id = place(SplashWidgetProvider.class, R.layout.widget_splash, 250, 110);
        SplashWidgetProvider provider = new SplashWidgetProvider();
        // The provider is called directly, as the host would call it, to queue the rain-radar job
        // 1003.
        provider.onUpdate(app, manager, new int[]{id});
        runJob(SplashWidgetUpdateService.class, 1003);

        Splash splash = Call.<Splash>run((ok, err) -> new SplashRequest(AMSTERDAM, ok, err)).result;
        assertEquals("Amsterdam", text(id, R.id.button_title));
        assertEquals(splash.precip.get(0).getTime(), text(id, R.id.precip_time_first));
        // The middle label is the entry at index size / 2; for 24 entries the labels come from
        // entries 0, 12 and 23.
        assertEquals(splash.precip.get(splash.precip.size() / 2).getTime(), text(id, R.id.precip_time_center));
        assertEquals(splash.precip.get(splash.precip.size() - 1).getTime(), text(id, R.id.precip_time_last));
        ImageView chart = (ImageView) view(id, R.id.precip_chart);
        // A bitmap with a positive width shows that the chart was drawn into the image view.
        assertTrue(((BitmapDrawable) chart.getDrawable()).getBitmap().getWidth() > 0);
        Intent tap = tap(id, R.id.precip_chart);
        assertEquals("com.jaldavia.app.SPLASH_ALARM", tap.getAction());
        assertEquals("2101", ((JaldaViaLocation) tap.getParcelableExtra("location")).id);
    }

    @Test
    public void lightningWidgetsShowTheNearestStrikeInDangerWarningOrSafeColours() throws Exception {
        int koeln = place(FlashWidgetProvider.class, R.layout.widget_flash_safe, 110, 40);
        int antwerpen = place(FlashWidgetProvider.class, R.layout.widget_flash_safe, 110, 40);
        int amsterdam = place(FlashWidgetProvider.class, R.layout.widget_flash_safe, 110, 40);
        Gson gson = new Gson();
        // The lightning widgets keep their places as Gson JSON in preferences named after the
        // provider class, keyed by widget id.
        app.getSharedPreferences(FlashWidgetProvider.class.getName(), 0).edit()
                .putString(String.valueOf(koeln), gson.toJson(KOELN))
                .putString(String.valueOf(antwerpen), gson.toJson(ANTWERPEN))
                .putString(String.valueOf(amsterdam), gson.toJson(AMSTERDAM)).commit();
        // One run of job 1004 updates all three lightning widgets.
        runJob(FlashWidgetUpdateService.class, 1004);

        // Each widget's colour follows the nearest strike in the stub data for its own place.
        assertEquals(app.getColor(R.color.widget_flash_danger), background(koeln));
        assertEquals(app.getColor(R.color.widget_flash_warning), background(antwerpen));
        assertEquals(app.getColor(R.color.widget_flash_safe), background(amsterdam));
        assertEquals("Köln", text(koeln, R.id.location));
        // The alert text holds at least one digit, such as a distance, without the test fixing its
        // exact wording.
        assertTrue(text(koeln, R.id.alert_text).matches(".*\\d.*"));
        Intent tap = tap(koeln, R.id.flash_button);
        assertEquals("com.jaldavia.app.FLASH_ALARM", tap.getAction());
        assertEquals("2301", ((JaldaViaLocation) tap.getParcelableExtra("location")).id);
    }

    private int background(int widgetId) {
        // The cast requires a plain colour background; the colour is compared with the resource
        // values in the test above.
        return ((ColorDrawable) view(widgetId, R.id.flash_button).getBackground()).getColor();
    }

    @Test
    public void configurationStoresThePickedPlaceAndStartsTheFirstUpdate() throws Exception {
        new FavoritesUtil(app, "my_locations").saveLocation(KOELN, false);
        int id = place(FlashWidgetProvider.class, R.layout.widget_flash_safe, 110, 40);
        // Clears the jobs that the placement queued, so the job that runJob finds later comes from
        // the configuration.
        app.getSystemService(JobScheduler.class).cancelAll();

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = pickFirstFavourite(Robolectric.buildActivity(WidgetConfigurationActivity.class, configure));

        // The host treats RESULT_OK with the widget id as a successful configuration and keeps the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        String stored = app.getSharedPreferences(FlashWidgetProvider.class.getName(), 0).getString(String.valueOf(id), null);
        // The stored value is the location as Gson JSON, and decoding it must give Köln's id.
        assertEquals("2301", new Gson().fromJson(stored, JaldaViaLocation.class).id);
        runJob(FlashWidgetUpdateService.class, 1004);
        assertEquals("Köln", text(id, R.id.location));
    }

    /** Opens the favourites editor and taps the first favourite (row 3, under the current location and the header). */
    private Activity pickFirstFavourite(ActivityController<? extends EditFavoritesActivity> controller) {
        // setup takes the activity through create, start and resume, so the adapter is attached
        // before the list is measured.
        Activity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // A RecyclerView creates view holders only after measure and layout; without these two
        // steps findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Lets the click's handling, and any delayed work up to 200 ms, run before checking that
        // the editor finished.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        return activity;
    }
}
