/*
 * Tracks the device's position for one PermisoActivity and turns each new fix into a place. It
 * registers for the application's activity callbacks and reacts only to events for its own
 * activity. When that activity is created it restores any saved fix, republishes it as a sticky
 * EventBus event, and starts observing a LocationLiveData tied to that activity. Each fix from
 * onChanged goes to Ads; a new fix is also sent to a lat/lon search, whose place is published
 * sticky and saved through LocationUtil. On destruction the callbacks are unregistered and the
 * activity reference is cleared.
 */
package com.jaldavia.app.location;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greysonparrelli.permiso.PermisoActivity;
import com.jaldavia.app.LocationLiveData;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.api.LocationByLatLonSearchRequest;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;

import de.greenrobot.event.EventBus;

public class JaldaviaLocationResolver
    implements Application.ActivityLifecycleCallbacks, Observer<Location> {

  private static final String TAG = "LocationResolver";
  private PermisoActivity mActivity;
  private Location mCurrentLocation;
  private int mResolveGooglePlayRequestCode = 0;
  private int mSettingsRequestCode = 0;
  private boolean mResolvingError = false;
  private boolean mActivityStarted;
  private final LocationUtil mLocationUtil;

  public JaldaviaLocationResolver(PermisoActivity permisoActivity) {
    this.mActivity = permisoActivity;
    permisoActivity.getApplication().registerActivityLifecycleCallbacks(this);
    this.mLocationUtil = new LocationUtil(permisoActivity.getApplicationContext());
  }

  private void resolveJaldaViaLocation(final Location location) {
    LocationByLatLonSearchRequest locationByLatLonSearchRequest = new LocationByLatLonSearchRequest(
        location, new Response.Listener<JaldaViaLocation>() {
      public void onResponse(JaldaViaLocation jaldaViaLocation) {
        // The returned place gets the fix itself and the fix's exact coordinates, replacing
        // whatever coordinates the search answered with.
        jaldaViaLocation.location = location;
        JaldaViaLocation jaldaViaLocation2 = EventBus.getDefault()
            .getStickyEvent(JaldaViaLocation.class);
        jaldaViaLocation.latitude = location.getLatitude();
        jaldaViaLocation.longitude = location.getLongitude();
        // The place is posted only when its id differs from the current sticky place, so
        // subscribers are not told again while the device stays in the same place, yet it is saved
        // every time.
        if (jaldaViaLocation2 == null || !jaldaViaLocation.id
            .equals(jaldaViaLocation2.id)) {
          EventBus.getDefault().postSticky(jaldaViaLocation);
        }
        JaldaviaLocationResolver.this.mLocationUtil.saveLocation(jaldaViaLocation);
      }
    }, new Response.ErrorListener() {
      // Errors are dropped; mCurrentLocation already holds this fix, so the same fix arriving
      // again takes the direct path in onChanged and is not searched again.
      public void onErrorResponse(VolleyError volleyError) {
      }
    });
    // Two hours in milliseconds, 7,200,000, passed to the request's setMinTtl.
    locationByLatLonSearchRequest.setMinTtl(2 * DateUtils.HOUR_IN_MILLIS);
    locationByLatLonSearchRequest.setTag(this);
    GlobalRequestQueue.getInstance().add(locationByLatLonSearchRequest);
  }

  public void onActivityCreated(Activity activity, Bundle bundle) {
    if (activity == this.mActivity) {
      if (bundle != null) {
        // Restoring before the observer starts lets a recreated activity publish its last fix at
        // once instead of waiting for a new one.
        this.mCurrentLocation = bundle.getParcelable("mp_location_resolver_location");
      }
      if (this.mCurrentLocation != null) {
        EventBus.getDefault().postSticky(this.mCurrentLocation);
      }
      new LocationLiveData((PermisoActivity) activity).observe(this.mActivity, this);
    }
  }

  public void onActivityDestroyed(Activity activity) {
    if (activity == this.mActivity) {
      // Clearing mActivity after unregistering means no later callback can match it and the
      // activity is no longer referenced here.
      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
      this.mActivity = null;
    }
  }

  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    // The activity is not checked here, so the fix is written into the saved state of any activity
    // that saves while this resolver is registered.
    if (this.mCurrentLocation != null) {
      bundle.putParcelable("mp_location_resolver_location", this.mCurrentLocation);
    }
  }

  public void setGooglePlayServicesErrorRequestCode(int i) {
    this.mResolveGooglePlayRequestCode = i;
  }

  public void setLocationSettingsRequestCode(int i) {
    this.mSettingsRequestCode = i;
  }

  public void onActivityStarted(Activity activity) {
    if (activity == this.mActivity) {
      this.mActivityStarted = true;
    }
  }

  public void onActivityStopped(Activity activity) {
    if (activity == this.mActivity) {
      this.mActivityStarted = false;
    }
  }

  /**
   * A null or unchanged fix is stored, published and passed to Ads directly. Any other fix is
   * stored and passed to Ads, then resolved to a place through the network.
   */
  public void onChanged(@Nullable Location location) {
    if (location == null || location.equals(this.mCurrentLocation)) {
      this.mCurrentLocation = location;
      EventBus.getDefault().postSticky(location);
      Ads.setCurrentLocation(location);
      return;
    }
    this.mCurrentLocation = location;
    Ads.setCurrentLocation(location);
    resolveJaldaViaLocation(location);
  }

  public void onActivityPaused(Activity activity) {
  }

  public void onActivityResumed(Activity activity) {
  }
}
