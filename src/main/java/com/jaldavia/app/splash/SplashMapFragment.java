/*
 * Shows a precipitation map for one location with a slide-in details drawer, on top of the map
 * animation that MapFragment provides. Choosing a location centers the map and posts a splash
 * request. The response fills the precipitation chart, the alert text and the button styling, and
 * rebuilds precipLayers so chart indexes line up with map layers. Chart scrubbing, animation frame
 * callbacks and the play/pause box all go through selectLayer and showPrecipAt, which keep the
 * time label, chart position and amount button in step. A billing check in onResume decides
 * whether an ad banner appears, and onPause tears it down along with pending requests.
 */
package com.jaldavia.app.splash;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import butterknife.InjectView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.R;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.api.SplashRequest;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.maps.LocationPointerOverlay;
import com.jaldavia.app.maps.MapFragment;
import com.jaldavia.app.model.Map;
import com.jaldavia.app.model.Splash;
import com.jaldavia.app.volley.GlobalRequestQueue;
import com.jaldavia.app.widget.DrawerLayout;
import com.jaldavia.app.widget.FluidPrecipChart;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import rx.Subscription;
import rx.functions.Action1;

public class SplashMapFragment extends MapFragment {
    /**
     * Implemented by the host activity; the help menu item in onOptionsItemSelected is forwarded
     * to it.
     */
    public interface SplashMapFragmentContract {
        void onHelpRequested();
    }

    /**
     * Casts the result of getActivity() to the contract; a host that does not implement it makes this throw
     * ClassCastException.
     */
    public SplashMapFragmentContract getContract() {
        return (SplashMapFragmentContract) getActivity();
    }

    /* Layout resource inflated as the root drawer view. */
    private final int layoutRes;

    /**
     * Set from fragment arguments, then from saved state, and again each time showLocationName
     * accepts a location; onActivityCreated replays it.
     */
    JaldaViaLocation selectedLocation;

    /**
     * Passed to setLocationButtonVisible in onViewCreated; the builder can switch it off.
     */
    boolean showLocationSelector = true;

    /**
     * Only carried through saved state in this class, so it survives recreation.
     */
    String layerName = "rad";
    /**
     * showForecast tracks whether the details drawer is open and is saved so onResume can reopen
     * it. zoomedToLocation makes the zoom to 8 happen once. initialOpen lets a red or orange
     * splash open the drawer only the first time.
     */
    boolean showForecast = false, zoomedToLocation = false, initialOpen = true;

    /**
     * Drawer panel holding the forecast details; its height drives the progress bar shift, the
     * expand arrow's margin and the map offset in showLocationName.
     */
    @InjectView(R.id.details)
    View mDetails;
    @InjectView(R.id.expand)
    ImageView mExpand;
    @InjectView(R.id.collapse)
    ImageView mCollapse;

    /**
     * Root view returned by onCreateView; every open and close check on mDetails goes through it.
     */
    DrawerLayout drawer;
    @InjectView(R.id.graph_container)
    View mGraphContainer;
    @InjectView(R.id.banner_container)
    LinearLayout mBannerContainer;

    /* BOTTOM CONTROLS */
    @InjectView(R.id.controls_bar)
    View mControls;
    @InjectView(R.id.precip_chart)
    FluidPrecipChart mChart;
    @InjectView(R.id.image_time)
    TextView mLayerTime;
    @InjectView(R.id.play_pause)
    CheckBox mPlayPause;
    @InjectView(R.id.precip_amount)
    Button mPrecipAmount;

    /* FORECAST DETAILS */
    @InjectView(R.id.info_button)
    View mSplashButton;
    @InjectView(R.id.button_icon)
    ImageView mSplashIcon;
    @InjectView(R.id.alert_text)
    TextView mAlert;

    @InjectView(R.id.splash_group)
    View mSplashGroup;

    /**
     * Pointer drawn at the selected location, labelled with the current layer time.
     */
    private LocationPointerOverlay locationOverlay;

    /* SPLASH DATA */
    private List<Splash.Precip>
            precipitation;

    /**
     * Created in onResume and unsubscribed in onPause, so each resume runs a fresh billing check.
     */
    private Subscription billingSubscription;

    /**
     * Reused by the posted runnable in showLocationName for pixel conversions, so no Point is
     * allocated per call.
     */
    private Point scratchPoint = new Point();
    private byte[] tagBytes = new byte[0];
    /**
     * Its pending callbacks and messages are cleared in onPause.
     */
    private Handler handler = new Handler();

    public SplashMapFragment() {
        this(R.layout.fragment_splash);
    }

    /**
     * When the system recreates a fragment it calls the no-argument constructor, so a layout
     * passed here applies only to instances built directly with it.
     */
    @SuppressLint("ValidFragment")
    public SplashMapFragment(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * Runs parallel to precipitation: entry i is the map layer named by precipitation entry i, or
     * null when layers has no layer with that name. rebuildLayers replaces the whole list.
     */
    private List<Map.Layer> precipLayers = new ArrayList<>(16);

    /**
     * Returns null for indexes past the end, and also for slots that rebuildLayers filled with
     * null.
     */
    private Map.Layer getLayerAt(int index) {
        if (index > precipLayers.size() - 1) {
            return null;
        }
        return precipLayers.get(index);
    }

    private boolean isDetailsOpen() {
        return drawer.isOpen(mDetails);
    }

    /**
     * Cancels any request tagged with this fragment first, so a slower response for an earlier
     * location cannot reach onSplashLoaded after a newer one. Clearing precipitation makes
     * showPrecipAt ignore chart input until the new splash arrives. The request is built from
     * currentLocation, and the same tag lets onPause and onDestroy cancel it.
     */
    private void loadSplash(String locationId) {
        GlobalRequestQueue.get().cancelAll(this);
        this.precipitation = null;
        Request<Splash> request = new SplashRequest(
                currentLocation,
                new Response.Listener<Splash>() {
                    @Override
                    public void onResponse(Splash splash) {
                        onSplashLoaded(splash);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        request.setTag(this);
        GlobalRequestQueue.get().add(request);
    }

    private void clearBanner() {
        mBannerContainer.removeAllViews();
    }

    /**
     * Sets zoom level 8 the first time only; the flag is saved with state, so recreation does not
     * apply it again.
     */
    private void applyInitialZoom() {
        if (!zoomedToLocation) {
            mapView.getController().setZoom(8);
            zoomedToLocation = true;
        }
    }

    /**
     * The child-count check keeps repeated billing callbacks from stacking banners. Nothing is
     * added while getActivity() returns null.
     */
    private void showAdBanner() {
        final FragmentActivity activity = getActivity();
        if (mBannerContainer.getChildCount() == 0 && activity != null) {
            mBannerContainer.addView(
                    Ads.createAdViewForResource(activity, Ads.createAdRequest(getContext(), null, null).build(), mBannerContainer, R.string.zone_splash_atf, adData));
        }
    }

    private void openDetails() {
        drawer.open(mDetails);
    }

    /**
     * Updates both the map pointer label and the time text; the time view becomes visible the
     * first time any layer is shown.
     */
    private void showLayerTime(Map.Layer layer) {
        locationOverlay.setLabel(layer.getTime());
        mLayerTime.setText(layer.getTime());
        if (mLayerTime.getVisibility() != View.VISIBLE) {
            mLayerTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while no splash is loaded or when the index is out of range, including the -1
     * from a failed indexOf. Example: with 12 entries, index 12 is ignored, while index 3 moves
     * the chart to 3 and shows entry 3's amount.
     */
    private void showPrecipAt(int index) {
        if (precipitation != null && index > -1 && index < precipitation.size()) {
            mChart.setAnimationIndex(index);
            mPrecipAmount.setText(getString(R.string.precip_amount, precipitation.get(index).precipAmount));
        }
    }

    /**
     * The index is -1 when the layer is not in precipLayers, which showPrecipAt ignores.
     */
    private void selectLayer(Map.Layer selected) {
        showLayerTime(selected);
        int index = precipLayers.indexOf(selected);
        showPrecipAt(index);
        showLayerTime(selected);
    }

    /**
     * Runs on the Volley response. The chart receives splash.precip as delivered; a null list is
     * then replaced by an empty one, and layers is created if missing, so rebuildLayers can
     * iterate both.
     */
    private void onSplashLoaded(Splash splash) {
        mChart.setPrecipitation(splash.precip);
        this.precipitation = splash.precip;
        if (precipitation == null) {
            precipitation = new ArrayList<>();
        }
        if (layers == null) {
            layers = new ArrayList<>();
        }
        rebuildLayers(precipitation);
        // Looks up a string resource named splash_ plus the summary text and formats it with the
        // summary time. When no such resource exists getIdentifier returns 0 and the raw text is
        // shown.
        int stringId = getResources().getIdentifier("splash_" + splash.summary.text, "string", getActivity().getPackageName());

        final String text;
        if (stringId != 0) {
            text = getResources().getString(stringId, splash.summary.time);
        } else {
            text = splash.summary.text;
        }
        mAlert.setText(text);
        mSplashButton.setVisibility(View.VISIBLE);
        // Red and orange share the active icon but use different backgrounds, and each opens a
        // closed drawer only once. Any other color gets the inactive icon and background.
        if ("red".equals(splash.summary.color)) {
            if (initialOpen && !isDetailsOpen()) {
                initialOpen = false;
                openDetails();
            }
            mSplashIcon.setImageResource(R.drawable.ic_splash);
            mSplashButton.setBackgroundResource(R.drawable.splash_active_background);
        } else if ("orange".equals(splash.summary.color)) {
            if (initialOpen && !isDetailsOpen()) {
                initialOpen = false;
                openDetails();
            }
            mSplashIcon.setImageResource(R.drawable.ic_splash);
            mSplashButton.setBackgroundResource(R.drawable.splash_warning_background);
        } else {
            mSplashIcon.setImageResource(R.drawable.ic_no_splash);
            mSplashButton.setBackgroundResource(R.drawable.splash_inactive_background);
        }

        loadMap("forecast");
    }

    /**
     * Matches each precipitation entry to a map layer by layerName. If two layers share a name the
     * later one wins, and an unmatched name leaves null. Example: layers named a, b, c and
     * precipitation names c, x, a give precipLayers [layer c, null, layer a].
     */
    private void rebuildLayers(List<Splash.Precip> precipList) {
        // Index map layers by layer name
        precipLayers = new ArrayList<>(precipList.size());
        SimpleArrayMap<String, Map.Layer> layerMap = new ArrayMap<>(layers.size());
        for (Map.Layer layer : layers) {
            layerMap.put(layer.layerName, layer);
        }
        for (int i = 0; i < precipList.size(); i++) {
            precipLayers.add(i, layerMap.get(precipList.get(i).layerName));
        }

        if (precipLayers.isEmpty()) {
        }
    }

    /**
     * The billing check shows the banner for non-subscribers and also when the check fails, and
     * clears it for subscribers. The play/pause box is synced to animationEnabled before
     * super.onResume runs.
     */
    @Override
    public void onResume() {
        billingSubscription =
                new InAppBillingUtil().hasSubscription(getContext()).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean hasSubscription) {
                        if (!hasSubscription) {
                            showAdBanner();
                        } else {
                            clearBanner();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showAdBanner();
                    }
                });
        mPlayPause.setChecked(animationEnabled);
        super.onResume();

        loadMap("forecast");

        // Reopens details that were open when state was saved. The delayed run re-checks isVisible() and
        // the view fields, because the fragment may change within the 250 ms.
        if (showForecast && !drawer.isOpen(mDetails)) {
            drawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible() && mDetails != null && drawer != null) {
                        drawer.open(mDetails);
                    }
                }
            }, 250);
        }


        applyInitialZoom();
    }

    /**
     * Super saves first; the five fields handled by SplashMapFragmentState go into the same
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SplashMapFragmentState.saveState(this, outState);
    }

    /**
     * Runs after super.onViewCreated and wires the drawer, arrows, chart, buttons and pointer
     * overlay. The graph starts fully transparent and the collapse arrow hidden; the drawer
     * listener brings them in as the panel slides.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fully transparent scrim, so the map is not darkened behind the open drawer.
        drawer.setScrimColor(0x00000000);
        // 20 dp in pixels, used for the expand arrow's right margin.
        final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        final int screenLocation[] = new int[2];
        mCollapse.setVisibility(View.GONE);
        mGraphContainer.setAlpha(0f);

        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            // Becomes true once the collapse arrow has passed the expand arrow during a slide;
            // after that, slides fade the graph in instead of swapping the arrows.
            private boolean collapseShown = false;

            // Marks the forecast as shown and turns the collapse arrow; after 180 ms
            // showLocationName recenters the map with the open-drawer offset.
            @Override
            public void onDrawerOpened(View drawerView) {
                SplashMapFragment.this.showForecast = true;
                mCollapse.animate().rotation(180.0f);
                collapseShown = false;
                mDetails.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLocationName(SplashMapFragment.this.selectedLocation);
                    }
                }, 180);
            }

            // Undoes every slide effect: the progress bar is unshifted, the arrows reset, the
            // expand arrow slides back in from one width to the right, the graph is hidden and the
            // map is recentered without the offset. onDrawerSlide also calls this when a slide
            // ends at offset 0.
            @Override
            public void onDrawerClosed(View drawerView) {
                progressBar.setTranslationY(0);
                collapseShown = false;
                SplashMapFragment.this.showForecast = false;
                mCollapse.setRotation(0.0f);
                mExpand.setTranslationX(mExpand.getWidth());
                mExpand.animate().translationX(0);
                mExpand.setVisibility(View.VISIBLE);
                mCollapse.setVisibility(View.INVISIBLE);
                mGraphContainer.setAlpha(0f);
                showLocationName(SplashMapFragment.this.selectedLocation);
            }

            // Once the drawer settles open, the graph is shown at full opacity even if the slide
            // fade stopped short.
            @Override
            public void onDrawerStateChanged(int newState) {
                // 0: drawer idle
                if (newState == 0) {
                    if (SplashMapFragment.this.drawer.isOpen(mDetails)) {
                        mGraphContainer.setAlpha(1.0f);
                    }
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                cancelAnimation(false);
                // Shifts the progress bar up by half the details height times the offset, and the
                // halving is integer division. Example: height 401 and offset 0.5 give -200 * 0.5
                // = -100.
                progressBar.setTranslationY(-mDetails.getHeight() / 2 * slideOffset);
                // screenLocation is reused for both arrows, so initX keeps the expand arrow's x
                // before the collapse arrow's x is read.
                mExpand.getLocationOnScreen(screenLocation);
                int initX = screenLocation[0];
                mCollapse.getLocationOnScreen(screenLocation);
                // First phase: when the collapse arrow reaches or passes the expand arrow's x, the
                // arrows swap visibility.
                if (!collapseShown) {
                    if (screenLocation[0] <= initX) {
                        mExpand.setVisibility(View.INVISIBLE);
                        mCollapse.setVisibility(View.VISIBLE);
                        collapseShown = true;
                    }
                } else {
                    // Second phase: the graph fades in over half the expand arrow's width past
                    // that point. Example: width 48 gives a 24 px ramp, so 12 px past gives alpha
                    // 0.5; taking the max keeps the alpha from dropping while the drawer slides
                    // back.
                    if (screenLocation[0] <= initX) {
                        final float alpha = Math.min(1.0f, ((float) (initX - screenLocation[0])) / ((mExpand.getWidth() / 2)));
                        mGraphContainer.setAlpha(Math.max(alpha, mGraphContainer.getAlpha()));
                    } else if (slideOffset == 0) {
                        onDrawerClosed(drawerView);
                    }

                }

                // Bottom controls and the splash group fade out as the drawer opens.
                mControls.setAlpha(1.0f - slideOffset);
                mSplashGroup.setAlpha(1.0f - slideOffset);
            }
        });


        // The drawer is the screen width plus 20 dp, rounded to the nearest pixel. Example: 1080
        // px at density 3 gives 1080 + 60 + 0.5, cast to 1140.
        final int drawerWidth = (int) (getResources().getDisplayMetrics().widthPixels + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()) + 0.5f);
        mDetails.getLayoutParams().width = drawerWidth;
        mDetails.requestLayout();
        // The collapse arrow toggles the drawer, while the expand arrow below always opens it.
        mCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.toggle();
            }
        });

        // Waits until mDetails has a measured height, then removes itself and places the expand
        // arrow: the bottom margin is the details height minus the arrow height, and the right
        // margin is the negated padding. The cast truncates toward zero, so -60 + 0.5 gives -59.
        // Each call returns false, which cancels that frame's draw.
        mExpand.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (mDetails.getHeight() > 0) {
                    mExpand.getViewTreeObserver().removeOnPreDrawListener(this);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mExpand.getLayoutParams();
                    lp.bottomMargin =
                            mDetails.getHeight() - mExpand.getHeight();
                    lp.rightMargin = (int) (-padding + 0.5f);
                    mExpand.requestLayout();
                    if (drawer.isOpen(mDetails)) {
                        mGraphContainer.setAlpha(1.0f);
                    }
                }
                return false;
            }
        });
        mExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.open(mDetails);
            }
        });

        // The pointer overlay is appended after the map's existing overlays.
        locationOverlay = new LocationPointerOverlay(getActivity());
        mapView.getOverlays().add(locationOverlay);

        // Chart indexes map through precipLayers to a layer, and that layer's position in layers picks
        // the animated frame. A press stops the animation; a release resumes it only if play/pause
        // is checked.
        mChart.setListener(new FluidPrecipChart.ChartListener() {
            @Override
            public void onIndexSelected(int selectedIndex) {
                Map.Layer layer = getLayerAt(selectedIndex);
                if (layer != null) {
                    selectLayer(layer);

                    int position = layers.indexOf(layer);
                    if (position > -1) {
                        animatedOverlay.setCurrentFrame(position);
                    }
                }
                // Runs even when no layer matched, so the chart and amount still follow the touch.
                showPrecipAt(selectedIndex);
            }

            @Override
            public void onRelease() {
                SplashMapFragment.this.animationEnabled = mPlayPause.isChecked();
                resumeIfPaused();
            }

            @Override
            public void onPress() {
                cancelAnimation(true);
            }
        });
        mChart.setLayerType(View.LAYER_TYPE_NONE, null);

        // The splash button stays hidden and styled inactive, and the alert stays empty, until
        // onSplashLoaded fills them.
        mAlert.setText(null);
        mSplashButton.setBackgroundResource(R.drawable.splash_inactive_background);
        ((TextView) mSplashButton.findViewById(R.id.button_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mSplashButton.setVisibility(View.INVISIBLE);
        // Checking starts the map animation and unchecking cancels it. The setChecked call in
        // onResume also triggers this listener whenever it changes the state.
        mPlayPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startAnimation();
                } else {
                    cancelAnimation(true);
                }
            }
        });

        setLocationButtonVisible(showLocationSelector);

        // Opens the drawer only while the forecast is not already shown.
        this.mSplashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showForecast) {
                    openDetails();
                }
            }
        });
    }

    /**
     * With the drawer open, the chart and amount follow the animation frame; with it closed, only
     * the time label updates.
     */
    @Override
    protected void onFrameChanged(int prevFrame, Map.Layer layer) {
        if (isDetailsOpen()) {
            selectLayer(layer);
        } else {
            showLayerTime(layer);
        }
    }

    /**
     * Each redraw resets the chart to the first entry and re-enables scrubbing.
     */
    @Override
    protected void redraw() {
        super.redraw();
        this.showPrecipAt(0);
        mChart.setEnabled(true);
        mChart.invalidate();
    }

    /**
     * The chart is disabled while new map metadata is applied.
     */
    @Override
    protected void applyMapMetadata(Map map) {
        super.applyMapMetadata(map);
        mChart.setEnabled(false);
        mChart.invalidate();
        // Removing and re-adding moves the pointer overlay to the end of the overlay list, so it
        // is drawn after the other overlays.
        mapView.getOverlays().remove(locationOverlay);
        mapView.getOverlays().add(locationOverlay);
        ViewCompat.postInvalidateOnAnimation(mapView);
        // layers may have changed, so precipLayers is rebuilt if a splash has already loaded.
        if (precipitation != null) {
            rebuildLayers(precipitation);
        }
    }

    /**
     * Null targets are ignored. With the drawer closed the map simply centers on the location once
     * the posted runnable runs. The splash load at the end is also posted, so it runs after these
     * map changes.
     */
    @Override
    protected void showLocationName(final JaldaViaLocation target) {
        if (target == null) {
            return;
        }
        super.showLocationName(target);
        if (!drawer.isOpen(mDetails)) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    mapView.getController().setCenter(new GeoPoint(target.latitude, target.longitude));
                }
            });
        } else {
            // With the drawer open the map zooms to its maximum and centers half the details
            // height below the location. Example: details 600 px tall put the center 300 px below
            // the point, so the location appears 300 px above the map's center.
            mapView.getController().setZoom(mapView.getMaxZoomLevel());
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    GeoPoint geoPoint = new GeoPoint(target.latitude, target.longitude);
                    mapView.getProjection().toPixels(geoPoint, scratchPoint);
                    scratchPoint.y += mDetails.getHeight() / 2;
                    mapView.getProjection().fromPixels(scratchPoint.x, scratchPoint.y, geoPoint);
                    mapView.getController().animateTo(geoPoint);
                }
            });
        }
        // The location is recorded and the pointer moved whether or not the drawer is open.
        this.selectedLocation = target;
        locationOverlay.setLocation(target.latitude, target.longitude);
        ViewCompat.postInvalidateOnAnimation(mapView);
        mapView.post(new Runnable() {
            @Override
            public void run() {
                loadSplash(target.id);
            }
        });
    }

    /**
     * Replays a location taken from arguments or saved state once the activity exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (selectedLocation != null) {
            postSelectedLocation(selectedLocation);
        }
    }

    @Override
    protected void showFrame(int frame) {
        // Returns early while getActivity() is null. Otherwise the chart stays disabled until redraw.
        if (getActivity() == null) {
            return;
        }
        super.showFrame(frame);
        mChart.setEnabled(false);
        mChart.invalidate();
    }

    /**
     * Arguments are read first and saved state second, so a restored selectedLocation replaces the
     * one from arguments. injectArguments throws when no arguments were set, so the fragment must
     * be created with arguments, as the builder does.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashMapFragmentBuilder.injectArguments(this);
        SplashMapFragmentState.restoreState(this, savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.splash, menu);
    }

    /**
     * The layout root must be a DrawerLayout; it is kept in drawer for the drawer checks in the
     * other methods.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        drawer = (DrawerLayout) inflater.inflate(layoutRes, container, false);
        return drawer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests still tagged with this fragment when it is destroyed.
        GlobalRequestQueue.get().cancelAll(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                getContract().onHelpRequested();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Undoes onResume: the billing subscription stops, so no banner change arrives while
        // paused. Queued handler callbacks are then dropped, and requests tagged with this
        // fragment or with tagBytes are cancelled.
        billingSubscription.unsubscribe();
        handler.removeCallbacksAndMessages(null);
        GlobalRequestQueue.get().cancelAll(this);
        GlobalRequestQueue.get().cancelAll(tagBytes);
        super.onPause();
    }
}
