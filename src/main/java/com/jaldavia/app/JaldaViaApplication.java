/*
 * Sets up the application process at startup and tracks whether the app is in the foreground.
 * onCreate initialises settings, analytics, the shared Volley request queue and the osmdroid HTTP
 * client. It then refreshes saved favourites for very old stored versions, sets the region
 * preference from the SIM country when none is set, loads unit preferences into UnitsUtil and
 * installs the default EventBus. The inForeground flag is changed only through the
 * ProcessLifecycleOwner observer callbacks. Favourite refreshes are sent on the global request
 * queue, so they depend on that queue being created earlier in onCreate.
 */
package com.jaldavia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.appnexus.opensdk.SDKSettings;
import com.google.android.gms.ads.MobileAds;
import com.jaldavia.app.analytics.Analytics;
import com.jaldavia.app.api.LocationByGeoIdRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.SettingsRepository;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

import java.util.List;

import org.osmdroid.tileprovider.modules.OkHttpMapTileDownloader;

import timber.log.Timber;

public class JaldaViaApplication extends MultiDexApplication implements LifecycleObserver {

    private boolean inForeground;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installs the secondary dex files before any other startup code runs, so classes outside
        // the primary dex can be loaded.
        MultiDex.install(this);
    }

    public boolean getInForeground() {
        return this.inForeground;
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP when the whole app, not one activity, leaves the
     * foreground; getInForeground then reports false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppWentToBackground() {
        setInForeground(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppWentToForeground() {
        setInForeground(true);
    }

    /**
     * Evaluates to 460, the value compared with the stored "version" preference.
     */
    public final static int APP_VERSION = 4 * 100 + 6 * 10 + 0;

    @Override
    public void onCreate() {
        super.onCreate();

        SettingsRepository.INSTANCE.init(this);
        Analytics.INSTANCE.initialize(this);

        SDKSettings.useHttps(true);

        // Observe life cycle events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // A failure in either client setup is rethrown unchecked, which ends startup instead of
        // running without networking.
        try {
            GlobalRequestQueue.init(this);
            OkHttpMapTileDownloader.initSharedClient(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // This must run after GlobalRequestQueue.init, because it queues network requests.
        migrateLegacyFavorites();

        MobileAds.initialize(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String prefKey = getString(R.string.pref_key_region);
        // Only when no region is stored yet is the SIM's country code saved, upper-cased, so a
        // region the user has chosen is never overwritten.
        if (pref.getString(prefKey, "").isEmpty()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telephonyManager.getSimCountryIso();
            Timber.d("country according to sim card: %s", countryCode);
            pref.edit().putString(prefKey, countryCode.toUpperCase()).apply();
        }

        String unitTemperature = pref.getString("unit_temperature", "celsius");
        String unitDistance = pref.getString("unit_distance", "metric");
        String unitWind = pref.getString("unit_wind", "metric");
        UnitsUtil.setDistanceUnit(unitDistance);
        UnitsUtil.setTemperatureUnit(unitTemperature);
        UnitsUtil.setWindUnit(unitWind);

        // Creates a bus that neither logs nor posts an event when nothing subscribes, and makes it
        // the default bus.
        EventBusBuilder builder = EventBus.builder();
        builder.logNoSubscriberMessages(false);
        builder.sendNoSubscriberEvent(false);
        builder.installDefaultEventBus();

        VolleyLog.DEBUG = false;
    }

    private void setInForeground(boolean inForeground) {
        Timber.d("app in foreground: " + inForeground);
        this.inForeground = inForeground;
    }

    private void migrateLegacyFavorites() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks a missing key, which counts as below 216. A stored 150 therefore triggers the
        // refresh, 300 causes no action, and 460 returns at once.
        int version = pref.getInt("version", -1);

        boolean refresh = !(version == APP_VERSION);
        if (!refresh) {
            return;
        }

        if (version < 216) {
            refreshLocations("splash");
            refreshLocations("flash");
            refreshLocations("my_locations");
        }
    }

    /**
     * Sends one LocationByGeoIdRequest for each location saved under the given preference name.
     * When a result arrives, that entry is replaced with the fresh data both in this list and in
     * the "warning" list. Replies arrive asynchronously after onCreate has returned.
     */
    private void refreshLocations(String pref) {
        final FavoritesUtil favorites = new FavoritesUtil(this, pref);
        final FavoritesUtil warningFavorites = new FavoritesUtil(this, "warning");

        List<JaldaViaLocation> flash = favorites.getLocations();
        Response.Listener r = new Response.Listener<LocationByGeoIdRequest.Result>() {
            @Override
            public void onResponse(LocationByGeoIdRequest.Result result) {
                if (result == null) {
                    return;
                }

                final JaldaViaLocation l = result.toJaldaviaLocation();
                // Removing before saving replaces the entry with the same id instead of adding a
                // second one.
                favorites.remove(l.id);
                favorites.saveLocation(l, false);

                warningFavorites.remove(l.id);
                warningFavorites.saveLocation(l, false);
            }
        };
        // Errors are ignored, so a location that fails to refresh keeps its stored data.
        Response.ErrorListener e = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // do nothing
            }
        };

        for (JaldaViaLocation l : flash) {
            // The "current" entry stands for the device position rather than a fixed place, so it
            // has nothing to look up.
            if (l.id.equals("current")) {
                continue;
            }
            LocationByGeoIdRequest req = new LocationByGeoIdRequest(l.id, r, e);
            GlobalRequestQueue.getInstance().add(req);
        }
    }

}
