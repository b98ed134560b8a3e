package com.jaldavia.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jaldavia.app.intro.BaseIntroductionActivity;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.location.JaldaviaLocationResolver;
import com.jaldavia.app.location.LocationUpdateService;
import com.jaldavia.app.util.FeedbackUtil;
import com.jaldavia.app.util.LocationUtil;

import de.greenrobot.event.EventBus;

import kotlin.Unit;

import nl.elteren.PermissionsKt;

/**
 * The app's main screen. On start it sends the user to the region chooser while no region is
 * stored, else to the tutorial while it is pending; it asks for the location permission, follows
 * the device location and may ask for a rating.
 */
public abstract class BaseMainActivity extends BaseGoogleMapsActivity {

    private JaldaviaLocationResolver locationResolver;

    /**
     * Tracked as this screen's name.
     */
    protected abstract String getTrackId();

    /**
     * The tutorial shown while it is pending.
     */
    protected abstract Intent getIntroIntent();

    /**
     * Tells the map that a new device location is known.
     */
    protected abstract void notifySplashFragment();

    /**
     * Called with the answer to the location permission request.
     */
    protected void onLocationChecked(Boolean result) {
        // Background location updates (register checks the permission itself).
        LocationUpdateService.Companion.register(this);
    }

    @Override
    protected String getScreenName() {
        return getTrackId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String region = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_key_region), "");
        if (!TextUtils.isEmpty(region)) {
            // Built before super.onCreate: the resolver starts following the location from this
            // activity's onActivityCreated callback.
            locationResolver = new JaldaviaLocationResolver(this);
        }
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        if (TextUtils.isEmpty(region)) {
            // The chooser saves the region and starts the app again.
            startActivity(new Intent(this, RegionCheckerActivity.class));
            finish();
            return;
        }

        if (savedInstanceState == null) {
            if (BaseIntroductionActivity.isIntroPending(this)) {
                startActivity(getIntroIntent());
            } else {
                FeedbackUtil.maybeShowFeedback(this);
            }
        }
    }

    /**
     * Asked once the subclass has set its content: an answer that comes at once (permission
     * already granted) reaches onLocationChecked with the screen's fragments in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        PermissionsKt.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                granted -> {
                    onLocationChecked(granted);
                    return Unit.INSTANCE;
                }, null, null, null);
    }

    /**
     * A new device location resolved to a place. The resolver posts it before it saves it, so it
     * is saved here first: the screen shows the place the event carries.
     */
    public void onEventMainThread(JaldaViaLocation location) {
        new LocationUtil(this).saveLocation(location);
        notifySplashFragment();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
