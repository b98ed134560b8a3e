/*
 * Sets up the map screen in a fixed lifecycle order. onAttach keeps the host activity, onCreate
 * builds LocationUtil and reads the stored zoom and HD choice, and onViewCreated injects the views
 * and adds or reuses the child map fragment. onMapReady then wires the camera listeners before the
 * first location load. Billing, and with it the banner, is checked once the map exists and the
 * fragment is resumed, whichever of the two comes last. onPause stores the zoom and HD choice and
 * drops the billing query, and onDestroyView nulls the map and the injected views so that later
 * callbacks find null and skip.
 */
package com.jaldavia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.analytics.Analytics;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.extensions.FragmentExtensionsKt;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.menu.MenuActivity;
import com.jaldavia.app.model.Splash;
import com.jaldavia.app.ui.BaseFragment;
import com.jaldavia.app.util.LocationUtil;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

/**
 * Google map of the selected location, under the location button, the alert bar and a banner for
 * users without a subscription; the toolbar's settings button opens the menu. Subclasses draw their data on the map: they load it in
 * initBilling, which runs once the map is ready and on every later resume.
 */
public abstract class GoogleMapsFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Request code matched in onActivityResult; results under any other code are ignored.
     */
    private static final int REQUEST_EDIT_LOCATION = 1;
    /**
     * Zoom used while no zoom has been stored yet; savePreferences later overwrites the stored
     * value with the camera's zoom.
     */
    private static final float DEFAULT_ZOOM = 8f;

    /**
     * The nine views below are set by the injector in onViewCreated and set back to null in
     * onDestroyView, so they are null outside that span.
     */
    @InjectView(R.id.info_button)
    protected View infoButton;
    @InjectView(R.id.alert_text)
    protected TextView alertText;
    @InjectView(R.id.button_icon)
    protected ImageView buttonIcon;
    @InjectView(R.id.content)
    protected View content;
    @InjectView(R.id.location_button)
    protected TextView locationButton;
    @InjectView(R.id.goto_selected_location)
    protected View gotoSelectedLocation;
    @InjectView(R.id.toolbar)
    protected Toolbar toolbar;
    @InjectView(R.id.banner_container)
    protected ViewGroup bannerContainer;
    @InjectView(R.id.settings)
    protected ImageButton settings;

    /**
     * The host, taken in onAttach. onCreate builds LocationUtil and the preferences from it, so it
     * must be set before then.
     */
    protected FragmentActivity activity;
    protected SupportMapFragment mapFragment;
    /**
     * Set in onMapReady and cleared in onDestroyView; the methods that read this field check it
     * for null first.
     */
    protected GoogleMap map;
    protected LocationUtil locationUtil;
    /**
     * Last known camera zoom. It starts as the stored value from onCreate and is then updated on
     * each camera idle and in savePreferences.
     */
    protected float zoomLevel = DEFAULT_ZOOM;
    /**
     * South-west and north-east corners of the radar area, from the forecast's metadata.
     */
    protected LatLng boundsMin;
    protected LatLng boundsMax;
    /**
     * HD radar choice. It is read in onCreate, flipped by the menu item and written back both
     * there and in savePreferences.
     */
    protected boolean hdRadarEnabled;
    /**
     * Tile URL template of the last forecast, with {t}, {z}, {x} and {y} in it.
     */
    protected String tileUrlTemplate;
    /**
     * Highest zoom level the radar tiles exist for; OverZoomTileProvider scales beyond it.
     */
    public final BehaviorSubject<Integer> zoomSubject = BehaviorSubject.create();

    /**
     * Default shared preferences, opened in onCreate; savePreferences and the HD toggle rely on
     * onCreate having run.
     */
    private SharedPreferences prefs;
    /**
     * The pending billing query. initBilling replaces it and onPause cancels it, so an older
     * query's answer cannot change the banner after a newer query starts or the fragment pauses.
     */
    private Subscription billingSubscription;

    /**
     * Target zone passed to the banner's ad request in showBanner.
     */
    protected abstract Ads.TargetZone getTargetZone();

    protected abstract String getToolbarTitle();

    /**
     * Called after onActivityResult has stored a new selected location, right after
     * onLocationSelected.
     */
    protected abstract void reloadMap();

    /**
     * initialLoad is false for the first load from onMapReady and true when resetPosition brings
     * the user back to the selected location.
     */
    protected abstract void loadLocationData(boolean initialLoad);

    /**
     * The user picked another location in the editor.
     */
    protected abstract void onLocationSelected();

    /**
     * Called with the banner container's new height in pixels, and only when a layout pass changes
     * that height.
     */
    protected abstract void onBannerHeightChanged(int height);

    public abstract void onEditLocation();

    /**
     * Called with the new value after the menu item has flipped it and stored it.
     */
    protected abstract void onHdModeChanged(boolean hdRadarEnabled);

    /**
     * Driven by the map's camera-move-started listener, whatever the reason for the move.
     */
    protected abstract void onMapMoveStarted();

    /**
     * Driven by the camera-idle listener after it has stored the zoom and updated the way-back
     * button.
     */
    protected abstract void onMapIdle();

    /**
     * Label string passed to the banner built in showBanner.
     */
    @StringRes
    protected abstract int getAdLabelRes();

    /**
     * The selected location; the device's resolved location when "current" (or nothing yet) is
     * selected. Null while neither is known.
     */
    public JaldaViaLocation getSelectedLocation() {
        // Before onCreate there is no LocationUtil, so nothing counts as selected.
        if (locationUtil == null) {
            return null;
        }
        JaldaViaLocation selected = locationUtil.getSelectedLocation();
        // For example, with the current-location entry selected, or nothing selected, the saved
        // device location is returned instead, and that may itself be null.
        if (isCurrent(selected)) {
            return locationUtil.readSavedLocation();
        }
        return selected;
    }

    public boolean isCurrentLocation() {
        return locationUtil != null && isCurrent(locationUtil.getSelectedLocation());
    }

    private static boolean isCurrent(JaldaViaLocation selected) {
        // A null selection counts as current, so never having picked a place means following the
        // device location.
        return selected == null || JaldaViaLocation.CURRENT_LOCATION.id.equals(selected.id);
    }

    /**
     * Goes back to the selected location and loads its data again.
     */
    public void resetPosition() {
        // initialLoad is true here to mark a return by the user rather than the first load.
        loadLocationData(true);
    }

    protected void showMessageRes(@DrawableRes int iconRes, @StringRes int textRes, int duration, boolean enabled) {
        // getString needs the fragment to be attached, so a detached fragment drops the message.
        if (!isAdded()) {
            return;
        }
        showMessage(iconRes, getString(textRes), duration, enabled);
    }

    protected void showMessage(@DrawableRes int iconRes, String text, int duration, boolean enabled) {
        FragmentExtensionsKt.showToast(this, iconRes, text, duration, enabled, true);
    }

    /**
     * Takes the zoom range and radar area that apply to the selected location: the first custom
     * area holding it, else the default range.
     */
    protected void applyMetaData(Splash.MetaData metaData) {
        // Without a custom area nothing changes: the bounds and the zoom keep their earlier
        // values.
        if (metaData == null || metaData.customArea == null) {
            return;
        }
        Splash.CustomArea customArea = metaData.customArea;
        Integer minZoom = null;
        Integer maxZoom = null;
        // Default zoom range, kept when no custom area holds the location.
        if (customArea.defaultZoomArea != null) {
            minZoom = customArea.defaultZoomArea.minZoom;
            maxZoom = customArea.defaultZoomArea.maxZoom;
        }
        JaldaViaLocation location = getSelectedLocation();
        if (customArea.custom != null) {
            for (Splash.ZoomArea area : customArea.custom) {
                // An area holds the location when the location lies within it, with all four edges
                // counted as inside.
                boolean inside = location != null
                        && location.latitude >= area.minLat && location.latitude <= area.maxLat
                        && location.longitude >= area.minLon && location.longitude <= area.maxLon;
                // The first area seeds the bounds when none are set yet, and an area holding the
                // location overrides them. For example, with areas A then B and the location only
                // in B, the bounds become A, then B, and B's zoom range wins. If no area holds the
                // location and bounds were already set, they stay as they were.
                if (inside || boundsMin == null) {
                    boundsMin = new LatLng(area.minLat, area.minLon);
                    boundsMax = new LatLng(area.maxLat, area.maxLon);
                }
                if (inside) {
                    minZoom = area.minZoom;
                    maxZoom = area.maxZoom;
                    break;
                }
            }
        }
        // The minimum zoom applies only when a map exists, but the maximum is sent to zoomSubject
        // either way.
        if (minZoom != null && map != null) {
            map.setMinZoomPreference(minZoom);
        }
        if (maxZoom != null) {
            // As a BehaviorSubject, it keeps this value and hands it to later subscribers.
            zoomSubject.onNext(maxZoom);
        }
    }

    /**
     * The point the map is centred on.
     */
    protected LatLng getCameraTarget(GoogleMap map) {
        return map.getCameraPosition().target;
    }

    /**
     * Stores the zoom level and the HD choice.
     */
    protected void savePreferences() {
        // Without a map, this keeps the zoom from the last camera idle or the stored value.
        if (map != null) {
            zoomLevel = map.getCameraPosition().zoom;
        }
        // apply writes in the background, so onPause is not blocked.
        prefs.edit()
                .putFloat("google_maps_zoom_level", zoomLevel)
                .putBoolean("hd_radar_enabled", hdRadarEnabled)
                .apply();
    }

    /**
     * Shows the banner unless the user has a subscription (a billing error counts as none).
     */
    protected void initBilling() {
        // Cancels the previous query, so only the newest answer changes the banner.
        if (billingSubscription != null) {
            billingSubscription.unsubscribe();
        }
        billingSubscription = new InAppBillingUtil().hasSubscription(activity).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean hasSubscription) {
                if (hasSubscription) {
                    clearBanner();
                } else {
                    showBanner();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                showBanner();
            }
        });
    }

    private void showBanner() {
        // Skips when the views are gone, the fragment is detached, or a banner is already showing;
        // without the child-count check, each resume would add another banner.
        if (bannerContainer == null || bannerContainer.getChildCount() > 0 || getActivity() == null) {
            return;
        }
        // The request uses the subclass's target zone and the cached location data.
        bannerContainer.addView(Ads.createAdViewForResource(getActivity(),
                Ads.createAdRequest(getActivity(), getTargetZone(), LocationUtil.getCachedLocationData()).build(),
                bannerContainer, getAdLabelRes(), adData));
    }

    private void clearBanner() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; any other context fails this cast.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        locationUtil = new LocationUtil(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        zoomLevel = prefs.getFloat("google_maps_zoom_level", DEFAULT_ZOOM);
        hdRadarEnabled = prefs.getBoolean("hd_radar_enabled", false);
        if (savedInstanceState != null) {
            // A recreated screen gets back the tile template that onSaveInstanceState stored under
            // this key.
            tileUrlTemplate = savedInstanceState.getString("last_location_id");
        }
    }

    /**
     * The last hour brings no tile address: a recreated screen keeps the forecast's.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("last_location_id", tileUrlTemplate);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_maps_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must come first, because every view used below is null until then.
        ButterKnife.inject(this, view);

        toolbar.setTitle(getToolbarTitle());
        // The settings button opens the menu, as the pro radar screen's does.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.INSTANCE.trackScreen(activity, "settings");
                startActivity(new Intent(activity, MenuActivity.class));
            }
        });
        // Stays hidden until the camera-idle listener finds the selected location off screen.
        gotoSelectedLocation.setVisibility(View.GONE);
        gotoSelectedLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPosition();
            }
        });
        bannerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only height changes are reported. For example, a layout from 0 to 250 px tall
                // reports 250, while a change in width alone reports nothing.
                if (bottom - top != oldBottom - oldTop) {
                    onBannerHeightChanged(bottom - top);
                }
            }
        });

        // After recreation the child map fragment is already restored, so it is reused instead of
        // being added a second time.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            // commitNow runs the transaction at once, so the fragment is attached before the map
            // request below.
            getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commitNow();
        }
        // onMapReady is called later with the map.
        mapFragment.getExtendedMapAsync(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button shows the selected name, or the device location's name when current is
        // selected; it stays unchanged while neither is known.
        JaldaViaLocation location = getSelectedLocation();
        if (location != null) {
            locationButton.setText(location.name);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                onMapMoveStarted();
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Reads the field rather than the captured argument, so a callback that arrives
                // after onDestroyView returns early.
                GoogleMap idleMap = GoogleMapsFragment.this.map;
                if (idleMap == null) {
                    return;
                }
                // Keeps the zoom current, so savePreferences still has it once the map is gone.
                zoomLevel = idleMap.getCameraPosition().zoom;
                // Offers the way back once the selected location is out of sight.
                JaldaViaLocation location = getSelectedLocation();
                if (location != null && gotoSelectedLocation != null) {
                    LatLngBounds visible = idleMap.getProjection().getVisibleRegion().latLngBounds;
                    gotoSelectedLocation.setVisibility(visible.contains(location.toLatLng()) ? View.GONE : View.VISIBLE);
                }
                onMapIdle();
            }
        });
        // Shows the selected location; its data loads in initBilling.
        loadLocationData(false);
        // If the map arrives while the fragment is not resumed, onResume starts billing instead;
        // together the two calls run it once both the map and the resume are in place.
        if (isResumed()) {
            initBilling();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the map is ready, onMapReady starts billing instead.
        if (map != null) {
            initBilling();
        }
    }

    @Override
    public void onPause() {
        // Saves the zoom here, before onDestroyView can clear the map.
        savePreferences();
        if (billingSubscription != null) {
            // Dropping the query here keeps a late answer from adding a banner while the fragment
            // is paused.
            billingSubscription.unsubscribe();
            billingSubscription = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The camera listeners and onResume check this for null once the view is gone.
        map = null;
        // Nulls the injected views through the injector's reset.
        ButterKnife.reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the edit request that carries data is handled.
        if (requestCode != REQUEST_EDIT_LOCATION || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        JaldaViaLocation location = data.getParcelableExtra("location");
        // is_current wins over any location extra; with neither extra, nothing changes and no
        // callbacks run.
        if (data.getBooleanExtra("is_current", false)) {
            locationUtil.setSelectedLocation(JaldaViaLocation.CURRENT_LOCATION);
        } else if (location != null) {
            locationUtil.setSelectedLocation(location);
        } else {
            return;
        }
        // onLocationSelected runs before reloadMap.
        onLocationSelected();
        reloadMap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.splash, menu);
        // The HD item is added in code as a checkable item, with the stored choice as its check
        // mark.
        menu.add(Menu.NONE, R.id.menu_hd, Menu.NONE, R.string.menu_hd_radar)
                .setCheckable(true)
                .setChecked(hdRadarEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_hd) {
            // Flips the choice, updates the check mark, stores it at once rather than waiting for
            // onPause, then tells the subclass.
            hdRadarEnabled = !hdRadarEnabled;
            item.setChecked(hdRadarEnabled);
            prefs.edit().putBoolean("hd_radar_enabled", hdRadarEnabled).apply();
            onHdModeChanged(hdRadarEnabled);
            return true;
        }
        // Every other item is left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
