/*
 * Runs JaldaViaApplication.onCreate again under Robolectric after preparing preferences, the SIM
 * country and saved favourites, calling forgetDefaultEventBus before each start. The first test
 * checks that the SIM country is stored upper-cased only while no region is stored, and that the
 * unit preferences set the UnitsUtil statics. The second checks that favourites saved in the
 * splash list are refreshed by their id, that the refreshed entry also reaches the warning list,
 * and that an entry that cannot be refreshed keeps its old data.
 */
package com.jaldavia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.UnitsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application from the manifest starts and does its work. */
@RunWith(RobolectricTestRunner.class)
public class JaldaViaApplicationTest extends WithStubServer {

    @Test
    public void startStoresTheSimRegionUpperCasedAndSetsUnitsFromPreferences() throws Exception {
        JaldaViaApplication app = (JaldaViaApplication) RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Removing the region makes the first start take it from the SIM; the fahrenheit and
        // imperial values are expected to become FAHRENHEIT and MILES.
        pref.edit().remove(app.getString(R.string.pref_key_region))
                .putString("unit_temperature", "fahrenheit").putString("unit_distance", "imperial").commit();
        // Lower-case "be" here is expected back as "BE" in preferences.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("be");

        forgetDefaultEventBus();
        app.onCreate();

        assertEquals("BE", pref.getString(app.getString(R.string.pref_key_region), null));
        assertEquals(UnitsUtil.Temperature.FAHRENHEIT, UnitsUtil.temperatureUnit);
        assertEquals(UnitsUtil.Distance.MILES, UnitsUtil.distanceUnit);

        // A stored region is kept.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        forgetDefaultEventBus();
        app.onCreate();
        assertEquals("BE", pref.getString(app.getString(R.string.pref_key_region), null));
    }

    @Test
    public void startRefreshesLegacyFavouritesByGeoIdAndKeepsThoseThatFail() throws Exception {
        JaldaViaApplication app = (JaldaViaApplication) RuntimeEnvironment.getApplication();
        FavoritesUtil splash = new FavoritesUtil(app, "splash");
        splash.saveLocation(new JaldaViaLocation("2102", "Old name", 52, 4, null, null), false);
        splash.saveLocation(new JaldaViaLocation("9999", "Gone", 52, 4, null, null), false);
        // A stored version of 200 is what the test relies on to have the saved favourites handled
        // as legacy ones.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("version", 200).commit();

        forgetDefaultEventBus();
        app.onCreate();
        // The refresh completes after onCreate returns, so the assertions wait until location 2102
        // no longer has its old name.
        waitFor(() -> !"Old name".equals(splash.getLocation("2102").name));

        assertEquals("Rotterdam", splash.getLocation("2102").name);
        // Only the splash list was saved, yet the refreshed name is expected in the warning list
        // as well.
        assertEquals("Rotterdam", new FavoritesUtil(app, "warning").getLocation("2102").name);
        // The refresh of 9999 fails, and the entry is kept with its old name instead of being
        // removed.
        assertEquals("Gone", splash.getLocation("9999").name);
    }
}
