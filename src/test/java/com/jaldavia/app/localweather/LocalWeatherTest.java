/*
 * Checks the place detail screen against the stub server: title and flag, the rows built from one
 * place's data, pull to refresh, the favourite switch, map links, and the region and unit rules.
 * open builds LocationDetailActivity from an intent and waits for the fragment's list adapter.
 * rows then asks that adapter for a fresh view of every position. text flattens a view tree into
 * its visible texts, each followed by "|", and most assertions compare or match that string. The
 * region preference and the static distance unit steer the output, so tests set the region first
 * and metric() restores meters after each test.
 */
package com.jaldavia.app.localweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.api.LocationDataRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.model.WarningElement;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.widget.DayForecastView;
import com.jaldavia.app.widget.HourlyForecastView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The local weather detail screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalWeatherTest extends WithStubServer {

    @Before
    public void behindLicenceCheck() {
        // The editor returned by behindTheLicenceCheck is committed synchronously, before any
        // screen is built.
        behindTheLicenceCheck(RuntimeEnvironment.getApplication()).commit();
    }

    @After
    public void metric() {
        // distanceUnit is static, so a test that switches to miles would otherwise carry miles
        // into later tests.
        UnitsUtil.distanceUnit = UnitsUtil.Distance.METERS;
    }

    static void region(String region) {
        // commit makes the region visible before the next screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_region), region).commit();
    }

    /** Opens the detail screen as search and the app links do, and waits for its list. */
    public static LocationDetailActivity open(Intent intent) throws Exception {
        LocationDetailActivity a = Robolectric.buildActivity(LocationDetailActivity.class, intent).setup().get();
        // The adapter is set once loading ends; a failed load still leaves an empty adapter, as
        // the 9999 test shows, so the wait ends either way.
        waitFor(() -> fragment(a).getListAdapter() != null);
        assertNotNull("list shown", fragment(a).getListAdapter());
        return a;
    }

    static LocationDetailActivity open(String geoId, String name, String cc) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), LocationDetailActivity.class)
                .putExtra("geo_id", geoId).putExtra("name", name).putExtra("country_code", cc));
    }

    static LocalWeatherFragment fragment(LocationDetailActivity a) {
        return (LocalWeatherFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Each row's view, as the list makes it. */
    static List<View> rows(LocationDetailActivity a) {
        ListView list = fragment(a).getListView();
        List<View> rows = new ArrayList<>();
        // A null convertView makes a new view for each position instead of reading the list's
        // on-screen children, so rows beyond the screen are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Only visible TextViews count; groups are walked depth first in child order, so a row
        // holding a visible "Rain alert" and a hidden text yields "Rain alert|".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String allText(List<View> rows) {
        StringBuilder sb = new StringBuilder();
        // A newline ends each row, so one text never runs into the next row's.
        for (View row : rows) sb.append(text(row)).append('\n');
        return sb.toString();
    }

    @Test
    public void detailScreenShowsThePlacesWeatherAndReloadsOnPull() throws Exception {
        region("NL");
        LocationDetailActivity a = open("2102", "Rotterdam", "nl");

        TextView title = (TextView) a.getSupportActionBar().getCustomView();
        assertEquals("Rotterdam", title.getText().toString());
        // Index 2 of the compound drawables is the drawable on the end side of the title.
        assertNotNull("flag vlag_nl", title.getCompoundDrawables()[2]);

        List<View> rows = rows(a);
        assertTrue(rows.get(0).findViewById(R.id.favorite) instanceof SwitchCompat);
        // Worst warning only: orange rain, not the yellow wind.
        assertEquals("Rain: heavy showers, local flooding|", text(rows.get(1)));
        assertTrue(text(rows.get(2)), text(rows.get(2)).matches(".*Rain alert\\|.+\\|Lightning\\|Lightning at \\d+ km\\|"));
        // Rows 3 and 4 keep their pager and hourly strip in the view's tag.
        ViewPager pager = (ViewPager) rows.get(3).getTag();
        assertEquals(2, pager.getAdapter().getCount());
        String observation = text((View) pager.getAdapter().instantiateItem(pager, 0));
        assertTrue(observation, observation.matches(".*\\d+°.*"));
        assertNotNull(pager.getAdapter().instantiateItem(pager, 1));
        ViewGroup hourly = (ViewGroup) rows.get(4).getTag();
        // Written as 36 * 2 - 1, that is 71 children, the first an HourlyForecastView for the
        // current hour.
        assertEquals(36 * 2 - 1, hourly.getChildCount());
        assertTrue(hourly.getChildAt(0) instanceof HourlyForecastView);
        assertTrue(text(hourly.getChildAt(0)).startsWith("Now|"));
        assertTrue(rows.get(5) instanceof DayForecastView);
        assertTrue(text(rows.get(6)), text(rows.get(6)).contains("Marieke de Vries"));
        // Ten day rows from today, their dates parsed from the forecast.
        assertEquals(17, rows.size());
        // Today in English, for example "Monday 3 March", must start row 7, the first day row.
        String today = new SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH).format(new Date());
        assertTrue(text(rows.get(7)), text(rows.get(7)).startsWith(today + "|"));

        // Pull to refresh: the list loads again and the spinner stops.
        LocalWeatherFragment f = fragment(a);
        // After the reload the same adapter must remain, so a refresh updates the data in place
        // rather than swapping the adapter.
        Object adapter = f.getListAdapter();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) f.getView();
        // The spinner is set by hand, as the swipe gesture would, and onRefresh is then called
        // directly.
        refresh.setRefreshing(true);
        f.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertFalse(refresh.isRefreshing());
        assertSame(adapter, f.getListAdapter());

        // One look at the screen (not committed).
        View decor = a.getWindow().getDecorView();
        // Draws the decor view into a bitmap with native graphics and writes it as a PNG under
        // /tmp, creating the folder if needed.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("/tmp/E-shots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("/tmp/E-shots/detail-rotterdam.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aPlaceTheServerCannotLoadStopsTheSpinnerAndSaysSo() throws Exception {
        // 9999 is a place the server cannot load, so the screen gets an empty adapter, a stopped
        // spinner and a toast with the no-data text.
        LocationDetailActivity a = open("9999", "Nowhere", "nl");
        assertFalse(((SwipeRefreshLayout) fragment(a).getView()).isRefreshing());
        assertEquals(0, fragment(a).getListAdapter().getCount());
        TextView text = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(a.getString(R.string.widget_no_data), text.getText().toString());
    }

    @Test
    public void favouriteSwitchAddsToAndRemovesFromAllListsWithSnackbar() throws Exception {
        region("NL");
        LocationDetailActivity a = open("2102", "Rotterdam", "nl");
        SwitchCompat favorite = rows(a).get(0).findViewById(R.id.favorite);
        assertFalse(favorite.isChecked());

        // One tap adds the place to all four lists at once; the snackbar is shown later, hence the
        // wait.
        favorite.performClick();
        for (String list : new String[]{"my_locations", "splash", "warning", "flash"}) {
            assertTrue(list, new FavoritesUtil(a, list).isFavorite("2102"));
        }
        waitFor(() -> text(a.getWindow().getDecorView()).contains("Rotterdam was added to your locations"));
        assertTrue(text(a.getWindow().getDecorView()).contains("Rotterdam was added to your locations"));

        favorite.performClick();
        for (String list : new String[]{"my_locations", "splash", "warning", "flash"}) {
            assertFalse(list, new FavoritesUtil(a, list).isFavorite("2102"));
        }
        waitFor(() -> text(a.getWindow().getDecorView()).contains("Rotterdam was removed from your locations"));
        assertTrue(text(a.getWindow().getDecorView()).contains("Rotterdam was removed from your locations"));

        // A place already in my_locations opens with the switch on.
        JaldaViaLocation rotterdam = new JaldaViaLocation();
        rotterdam.id = "2102";
        rotterdam.name = "Rotterdam";
        // Only my_locations is set here, and that list alone is enough to open with the switch on.
        new FavoritesUtil(a, "my_locations").add(rotterdam);
        assertTrue(((SwitchCompat) rows(open("2102", "Rotterdam", "nl")).get(0).findViewById(R.id.favorite)).isChecked());
    }

    @Test
    public void favouriteChoiceSurvivesTheRowsRebind() throws Exception {
        region("NL");
        LocationDetailActivity a = open("2102", "Rotterdam", "nl");
        ListView list = fragment(a).getListView();
        View row = list.getAdapter().getView(0, null, list);
        SwitchCompat favorite = row.findViewById(R.id.favorite);
        favorite.performClick();
        // Scrolled off screen and back: the list binds the same row view again.
        list.getAdapter().getView(0, row, list);
        assertTrue(favorite.isChecked());
        assertTrue(new FavoritesUtil(a, "my_locations").isFavorite("2102"));
    }

    @Test
    public void meteorologistOnlyForDutchPlacesInNlOrBeRegion() throws Exception {
        // In BE the Dutch place gets the meteorologist row and the Belgian one does not; in DE the
        // Dutch place loses it too.
        region("BE");
        assertTrue(allText(rows(open("2103", "Groningen", "nl"))).contains("Marieke de Vries"));
        String antwerpen = allText(rows(open("2201", "Antwerpen", "be")));
        assertFalse(antwerpen.contains("Marieke de Vries"));
        region("DE");
        assertFalse(allText(rows(open("2103", "Groningen", "nl"))).contains("Marieke de Vries"));
    }

    @Test
    public void rainAndLightningRowsOpenTheirMapsForThePlace() throws Exception {
        region("NL");
        LocationDetailActivity a = open("2102", "Rotterdam", "nl");
        View row = rows(a).get(2);
        // Each warning view in row 2 starts its own map activity with the place as the location
        // extra; getNextStartedActivity takes the intents in order.
        row.findViewById(R.id.splash_warning).performClick();
        Intent rain = shadowOf(a).getNextStartedActivity();
        assertEquals(com.jaldavia.app.splash.SplashActivity.class.getName(), rain.getComponent().getClassName());
        assertEquals("2102", ((JaldaViaLocation) rain.getParcelableExtra("location")).id);
        row.findViewById(R.id.flash_warning).performClick();
        Intent lightning = shadowOf(a).getNextStartedActivity();
        assertEquals(com.jaldavia.app.flash.FlashActivity.class.getName(), lightning.getComponent().getClassName());
        assertEquals("2102", ((JaldaViaLocation) lightning.getParcelableExtra("location")).id);
    }

    @Test
    public void worstWarningWinsAndSameLevelTitlesJoin() throws Exception {
        region("DE");
        // Köln: red thunderstorms beat orange rain. Groningen: no warning row at all.
        List<View> koeln = rows(open("2301", "Köln", "de"));
        assertEquals("Thunderstorms: heavy rain, hail up to 2 cm|", text(koeln.get(1)));
        assertTrue(text(rows(open("2103", "Groningen", "nl")).get(1)).startsWith("Rain alert|"));

        // Two of the same level: the first title, then the others without their "MobileTitle:".
        LocationData data = Call.<LocationData>run((ok, err) -> new LocationDataRequest("2101", ok, err)).result;
        // Worked case: the data's yellow wind is joined by the added yellow "Rain: showers" as
        // "showers", while the green fog, a lower level, is left out.
        data.meteoWarning.elements.add(warning("yellow", "Rain", "Rain: showers"));
        data.meteoWarning.elements.add(warning("green", "Fog", "Fog: dense"));
        // Built with these arguments, the adapter puts the warning row first.
        LocalWeatherAdapter adapter = new LocalWeatherAdapter(RuntimeEnvironment.getApplication(), null, data, null, true,
                null, 0, 0, null, null, null, null, false);
        assertEquals("Wind: gusts up to 75 km/h along the coast, showers|", text(adapter.getView(0, null, null)));
    }

    static WarningElement warning(String color, String mobileTitle, String title) {
        WarningElement w = new WarningElement();
        w.color = color;
        w.mobileTitle = mobileTitle;
        w.title = title;
        return w;
    }

    @Test
    public void lightningDistanceFollowsTheDistanceUnit() throws Exception {
        region("NL");
        String km = text(rows(open("2102", "Rotterdam", "nl")).get(2));
        UnitsUtil.distanceUnit = UnitsUtil.Distance.MILES;
        String mi = text(rows(open("2102", "Rotterdam", "nl")).get(2));
        // Reads the km number from the first screen; for example, 12 km is 7.46 mi, which gives 7
        // both rounded and truncated, and either form passes.
        int kmValue = Integer.parseInt(km.replaceAll(".*Lightning at (\\d+) km.*", "$1").trim());
        assertTrue(mi, mi.contains("Lightning at " + Math.round(kmValue * 0.621371) + " mi")
                || mi.contains("Lightning at " + (int) (kmValue * 0.621371) + " mi"));
    }

    @Test
    public void snowDaysShowSnowHeight() throws Exception {
        region("DE");
        List<View> rows = rows(open("2302", "Winterberg", "de"));
        // Today's day row (ten day rows end the list): a maximum below zero shows the snow height in cm.
        String today = text(rows.get(rows.size() - 10));
        assertTrue(today, today.matches("[^|]+\\|[^|]+\\|[\\d.]+ cm\\|.*"));
        // A maximum above zero keeps the amount in mm.
        String later = text(rows.get(rows.size() - 6));
        assertTrue(later, later.matches("[^|]+\\|[^|]+\\|[\\d.]+ mm\\|.*"));
    }
}
