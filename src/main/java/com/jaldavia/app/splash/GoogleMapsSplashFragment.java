/*
 * Shows a rain radar animation on a map, with a marker at the selected location labelled with each
 * frame's time and a precipitation graph that slides in from the side. loadSelectedData clears all
 * overlays and then, depending on the checked radio button, requests last-hour or next-two-hours
 * data through the shared Volley queue. Each response stores precipList, which
 * RainAnimationRunnable steps through on animationHandler. It shows each frame either as a tile
 * overlay built from tileUrlTemplate or, when hdRadarEnabled is set, as a ground-overlay image
 * loaded with Glide. onActivityCreated must compute markerOffsetY after layout, because
 * centerOnMarker and getCameraTarget both use it to keep the marker above the open graph.
 */
package com.jaldavia.app.splash;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.GroundOverlay;
import com.androidmapsextensions.GroundOverlayOptions;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.jaldavia.app.GoogleMapsFragment;
import com.jaldavia.app.OverZoomTileProvider;
import com.jaldavia.app.R;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.api.SplashLastHourRequest;
import com.jaldavia.app.api.SplashRequest;
import com.jaldavia.app.extensions.FragmentExtensionsKt;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.BusKt;
import com.jaldavia.app.model.Splash;
import com.jaldavia.app.model.Splash1HourAgo;
import com.jaldavia.app.settings.EditFavoritesActivity;
import com.jaldavia.app.volley.GlobalRequestQueue;
import com.jaldavia.app.widget.FluidPrecipChart;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class GoogleMapsSplashFragment extends GoogleMapsFragment implements FluidPrecipChart.ChartListener {
    private final static LatLng NETHERLANDS_POS = new LatLng(52.1561, 5.3878);
    /**
     * Set by onMapMoveStarted and cleared by onMapIdle; while it is true, centerOnMarker defers
     * its work through pendingMarkerUpdate.
     */
    private boolean mapMoving = false;
    @InjectView(R.id.play_pause)
    protected CheckBox playPauseToggle;
    @InjectView(R.id.graph_alert_text)
    TextView graphAlertText;
    @InjectView(R.id.graph_splash_icon)
    ImageView graphbuttonIcon;
    @InjectView(R.id.precipiation_graph)
    View precipitationGraph;
    @InjectView(R.id.precip_chart)
    FluidPrecipChart precipitationGraphChart;
    @InjectView(R.id.precip_amount)
    TextView precipAmount;
    private Splash splashData;
    private List<Splash.Precip> precipList;
    @InjectView(R.id.splash_selection_group)
    protected RadioGroup splashSelection;
    @InjectView(R.id.image_time)
    protected TextView imageTime;
    @InjectView(R.id.expand)
    protected View expandButton;
    @InjectView(R.id.last_hour)
    protected RadioButton lastHour;
    @InjectView(R.id.next_two_hours)
    protected RadioButton nextTwoHours;
    protected AnimationRunnableInterface defaultAnimation;
    /**
     * Both fields start as the same RainAnimationRunnable instance. The two load methods only
     * issue requests while animationRunnable is a RainAnimationRunnable.
     */
    protected AnimationRunnableInterface animationRunnable = defaultAnimation = new RainAnimationRunnable();
    /**
     * Holds the delayed reload that runs 5000 ms after a no-data response; savePreferences removes
     * it.
     */
    private final Handler alertHandler = new Handler();
    /**
     * Carries the frame loop, which runs one posted RainAnimationRunnable at a time. stopAnimation
     * removes everything queued here.
     */
    protected final Handler animationHandler = new Handler();
    private Marker currentMarker;
    /**
     * Records that centerOnMarker was called during a camera move, so onMapIdle can repeat the
     * call once the map settles.
     */
    private boolean pendingMarkerUpdate = false;
    /**
     * Screen-pixel distance used to shift the camera so the marker sits above the graph. Stays 0
     * until the layout runnable in onActivityCreated succeeds.
     */
    private int markerOffsetY;
    private GroundOverlay groundOverlay;
    private TileOverlay currentTileOverlay;
    /**
     * One tile overlay per layer name. Each one stays on the map, and the overlays are shown or
     * hidden through their transparency rather than added and removed per frame.
     */
    private HashMap<String, TileOverlay> tileOverlayCache = new HashMap<>();
    /**
     * Image descriptors keyed by layer URL, so each high-resolution frame is downloaded once per
     * clearOverlays cycle.
     */
    private final HashMap<String, BitmapDescriptor> bitmapDescriptorCache = new HashMap<>();
    private Bitmap locationIcon;
    private Paint textPaint;
    private Paint bitmapPaint;
    protected boolean markerIconOnly = false;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Must run before createLabelIcon, which uses locationIcon, textPaint and bitmapPaint;
     * onActivityCreated calls it first. The icon is decoded only once, but the paints are rebuilt
     * on every call.
     */
    private void prepareMapPaints() {
        if (locationIcon == null) {
            locationIcon = drawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.ic_location));
        }
        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(activity, android.R.color.white));
        textPaint.setTextSize(40f);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }

    /**
     * Draws the location icon, centred horizontally, above the text in one bitmap. Example: text
     * 120 px wide with textSize 40 and a 48×48 icon gives a 120×88 bitmap. The icon is offset by
     * 60 - 24 = 36 px, and the text baseline sits on the bottom edge at x = 0. In icon-only mode
     * the bare icon is returned.
     */
    private BitmapDescriptor createLabelIcon(String text) {
        if (markerIconOnly) {
            return BitmapDescriptorFactory.fromBitmap(locationIcon);
        }
        float textWidth = textPaint.measureText(text);
        float textHeight = textPaint.getTextSize();
        int iconHeight = locationIcon.getHeight();
        Bitmap bitmap = Bitmap.createBitmap((int) textWidth, (int) (textHeight + iconHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float translationX = (textWidth / 2f - locationIcon.getWidth() / 2);
        canvas.translate(translationX, 0f);
        canvas.drawBitmap(locationIcon, 0, 0, bitmapPaint);
        // Undoes the horizontal shift and moves down by the full bitmap height, so drawText at (0,
        // 0) puts the baseline at the bottom of the bitmap.
        canvas.translate(-translationX, bitmap.getHeight());
        canvas.drawText(text, 0f, 0f, textPaint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private boolean isGraphShown() {
        // The open graph rests at translationX 0; updateGraphState hides it by translating it by
        // its own width.
        return precipitationGraph.getTranslationX() == 0f;
    }

    /**
     * Returns without loading when the URL is null or the activity is finishing. Otherwise it
     * reuses a cached descriptor or downloads the image. Downloads complete asynchronously, so
     * showGroundOverlay may run after later frames have already been requested.
     */
    private void loadOverlayImage(String layerUrl, boolean newFrame) {
        if (layerUrl == null || activity.isFinishing()) {
            return;
        }

        if (bitmapDescriptorCache.containsKey(layerUrl)) {
            showGroundOverlay(bitmapDescriptorCache.get(layerUrl), layerUrl, newFrame);
        } else {
            if (layerUrl.endsWith(".gif")) {
                Glide.with(this).load(layerUrl)
                        .asGif()
                        .into(new SimpleTarget<GifDrawable>() {
                            @Override
                            public void onResourceReady(GifDrawable resource, GlideAnimation<? super GifDrawable> glideAnimation) {
                                // A GIF is reduced to its first frame, because a ground overlay
                                // shows a single still image.
                                final BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(resource.getFirstFrame());
                                bitmapDescriptorCache.put(layerUrl, descriptor);
                                showGroundOverlay(descriptor, layerUrl, newFrame);
                            }
                        });
            } else {
                Glide.with(this).load(layerUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                final BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(resource);
                                bitmapDescriptorCache.put(layerUrl, descriptor);
                                showGroundOverlay(descriptor, layerUrl, newFrame);
                            }
                        });
            }
        }
    }

    /**
     * Moves the camera so the marker ends up markerOffsetY pixels above the map's centre, clear of
     * the open graph. If the camera is already moving, the call is recorded and repeated by
     * onMapIdle.
     */
    private void centerOnMarker() {
        if (currentMarker == null) {
            return;
        }
        if (mapMoving) {
            pendingMarkerUpdate = true;
            return;
        }

        LatLng markerPos = currentMarker.getPosition();
        Projection projection = map.getProjection();
        Point p = projection.toScreenLocation(markerPos);
        p.x += 0;
        // Putting the camera target below the marker on screen places the marker above centre.
        // Example: with markerOffsetY 600, the camera centres on the point 600 px below the
        // marker.
        p.y += markerOffsetY;
        LatLng target = projection.fromScreenLocation(p);
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, zoomLevel);
        // Animates over 750 ms with no completion callback.
        map.animateCamera(cameraUpdate, 750, null);
    }

    /**
     * The first call creates one overlay covering boundsMin to boundsMax, anchored at its
     * bottom-left corner. Later calls swap its image, but only once the first pass is over
     * (initialFadeIn false). During the first pass, later frames are only downloaded into the
     * cache, while the first image stays on screen.
     */
    private void showGroundOverlay(BitmapDescriptor descriptor, String layerUrl, boolean initialFadeIn) {
        if (groundOverlay == null) {
            final GoogleMap map = this.map;
            final GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
            groundOverlayOptions.image(descriptor);
            groundOverlayOptions.anchor(0, 1);
            groundOverlayOptions.positionFromBounds(new LatLngBounds(boundsMin, boundsMax));
            groundOverlay = map.addGroundOverlay(groundOverlayOptions);
            groundOverlay.setZIndex(1f);
        } else {
            if (!initialFadeIn) {
                groundOverlay.setImage(bitmapDescriptorCache.get(layerUrl));
            }
        }
    }

    /**
     * Slides the graph in or out, switches the three button backgrounds to match, and optionally
     * moves the camera. Nothing happens in icon-only mode or while detached.
     */
    private void updateGraphState(boolean showGraph, boolean moveCamera) {
        if (markerIconOnly) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        Resources r = getResources();
        Drawable lastHourButtonBackground =
                r.getDrawable(showGraph ? R.drawable.ic_last_hour_graph_showing : R.drawable.ic_last_hour);
        lastHour.setBackground(lastHourButtonBackground);

        Drawable nextTwoHoursButtonBackground =
                r.getDrawable(showGraph ? R.drawable.ic_next_two_hours_graph_showing : R.drawable.ic_next_two_hours);
        nextTwoHours.setBackground(nextTwoHoursButtonBackground);

        Drawable playListButtonBackground =
                r.getDrawable(showGraph ? R.drawable.ic_anim_pause_play_graph_showing : R.drawable.ic_anim_pause_play);
        playPauseToggle.setBackground(playListButtonBackground);

        // The open state needs a selected location that is not a country or continent; any other
        // case falls through to the closed layout, even when showGraph is true.
        if (showGraph && getSelectedLocation() != null && !getSelectedLocation().isCountryOrContinent) {
            // Open layout: the expand button moves a third of its width left of the graph's edge
            // and turns 180°, and the time label rises by the info button's height.
            expandButton.animate().translationX(-expandButton.getWidth() / 3).rotation(180).start();
            precipitationGraph.animate().translationX(0).start();
            infoButton.animate().alpha(0f);
            imageTime.animate().translationY(-infoButton.getHeight());

            if (moveCamera) {
                centerOnMarker();
            }
        } else {
            imageTime.animate().translationY(0f);
            // Closed layout: the graph is pushed right by its own width, and the expand button
            // sits with two thirds of its width over the graph's left edge.
            expandButton.animate().translationX(precipitationGraph.getWidth() - expandButton.getWidth() / 1.5f).rotation(0).start();
            precipitationGraph.animate().translationX(precipitationGraph.getWidth()).start();
            infoButton.animate().alpha(1f);
            if (moveCamera && currentMarker != null) {
                // With the graph closed the camera centres on the marker itself, with no offset.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(currentMarker.getPosition(), zoomLevel)));
            }
        }
    }

    /**
     * Errors show a temporary-unavailable message. The graph is closed and the expand and info buttons hidden, because
     * this view has no forecast summary.
     */
    private void loadLastHourData() {
        // Returns unless a location is selected and the active runnable is the rain animation.
        if (getSelectedLocation() == null || !(animationRunnable instanceof RainAnimationRunnable)) {
            return;
        }

        final Request<Splash1HourAgo> req = new SplashLastHourRequest(getSelectedLocation(), hdRadarEnabled,
                new Response.Listener<Splash1HourAgo>() {
                    @Override
                    public void onResponse(Splash1HourAgo response) {
                        precipList = response.precip;

                        // An empty list, or a first frame with neither layer name, shows a no-data
                        // message and schedules a full reload in 5000 ms. The rest of the handler
                        // still runs on the same data.
                        if (precipList.size() == 0 ||
                                (TextUtils.isEmpty(precipList.get(0).layerName) && TextUtils.isEmpty(precipList.get(0).layerNameHD))) {
                            showMessageRes(R.drawable.ic_warning_message, R.string.widget_no_data, Toast.LENGTH_LONG, true);
                            alertHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reloadSelectedData();
                                }
                            }, 5000);
                        }

                        precipitationGraphChart.setPrecipitation(precipList);
                        startAnimation();
                        // Runs after startAnimation, so the hidden buttons and the closed graph
                        // apply even while the loop has already been posted.
                        expandButton.setVisibility(View.GONE);
                        infoButton.setVisibility(View.GONE);
                        updateGraphState(false, false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessageRes(R.drawable.ic_warning_message, R.string.temporary_not_available, Toast.LENGTH_LONG, true);
            }
        });
        // Responses are never served from the cache. Tagging the request with the fragment lets
        // cancelAll(this) in loadSelectedData drop it when a newer load starts.
        req.setShouldCache(false);
        req.setTag(this);
        GlobalRequestQueue.getInstance().add(req);
    }

    /**
     * Loads the next-two-hours forecast. It also sets tileUrlTemplate, which showTileOverlay uses
     * as the tile URL template, before the animation starts.
     */
    private void loadForecastData(boolean statusChanged, boolean moveCamera) {
        if (getSelectedLocation() == null || !(animationRunnable instanceof RainAnimationRunnable)) {
            return;
        }

        final Request<Splash> req = new SplashRequest(getSelectedLocation(), hdRadarEnabled,
                new Response.Listener<Splash>() {
                    @Override
                    public void onResponse(Splash response) {
                        precipList = response.precip;
                        // applyMetaData and the template assignment come before startAnimation, so
                        // tiles built for these frames use this response's endpoint.
                        applyMetaData(response.metadata);

                        tileUrlTemplate = response.metadata.endpoint;

                        // Same no-data check and 5000 ms retry as the last-hour load.
                        if (precipList.size() == 0 ||
                                (TextUtils.isEmpty(precipList.get(0).layerName) && TextUtils.isEmpty(precipList.get(0).layerNameHD))) {
                            showMessageRes(R.drawable.ic_warning_message, R.string.widget_no_data, Toast.LENGTH_LONG, true);
                            alertHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reloadSelectedData();
                                }
                            }, 5000);
                        }

                        // Uses the device's location when the current location is selected,
                        // otherwise the coordinates in the response summary.
                        if (isCurrentLocation()) {
                            if (getSelectedLocation() != null) {
                                placeMarker(getSelectedLocation().toLatLng());
                            }
                        } else {
                            placeMarker(new LatLng(response.summary.lat, response.summary.lon));
                        }

                        // True on the first response or when the summary coordinates moved. It
                        // forces the alert text and icons to refresh below even when the text is
                        // unchanged.
                        boolean markerChanged = splashData == null ||
                                splashData.summary.lat != response.summary.lat || splashData.summary.lon != response.summary.lon;

                        splashData = response;
                        precipitationGraphChart.setPrecipitation(precipList);

                        if (!response.summary.available) {
                            // Splash forecast not available for this location
                            expandButton.setVisibility(View.GONE);
                            imageTime.setVisibility(View.GONE);
                            infoButton.setVisibility(View.INVISIBLE);
                            playPauseToggle.setVisibility(View.INVISIBLE);
                            if (getSelectedLocation() != null) {
                                showMessage(R.drawable.ic_warning_message, String.format(getString(R.string.not_available), getSelectedLocation().name), android.widget.Toast.LENGTH_LONG, true);
                            }
                            // The graph is closed here, and the method returns before the
                            // animation starts.
                            updateGraphState(false, moveCamera);
                            return;
                        }
                        if (!markerIconOnly) {
                            expandButton.setVisibility(View.VISIBLE);
                            playPauseToggle.setVisibility(View.VISIBLE);
                        }
                        startAnimation();
                        // Country or continent views keep the animation but hide the per-location
                        // controls. This runs after they were made visible just above.
                        if (getSelectedLocation() != null && getSelectedLocation().isCountryOrContinent) {
                            expandButton.setVisibility(View.GONE);
                            playPauseToggle.setVisibility(View.GONE);
                            infoButton.setVisibility(View.GONE);
                            imageTime.setVisibility(View.GONE);
                        }
                        if (statusChanged) {
                            // Only "red" and "orange" open the graph; any other colour closes it.
                            boolean rainExpected = response.summary.color.equals("red") || response.summary.color.equals("orange");
                            updateGraphState(rainExpected, moveCamera);
                        }

                        // The remaining steps call getResources and getString, which need the
                        // fragment to be attached.
                        if (!isAdded()) {
                            return;
                        }

                        // Looks up a string resource named "splash_" plus the summary text.
                        // getIdentifier returns 0 when none exists, and the raw summary text is
                        // then shown unchanged.
                        int alertResId =
                                getResources().getIdentifier("splash_" + response.summary.text, "string", activity.getPackageName());
                        String summaryText = response.summary.text;
                        if (alertResId != 0) {
                            String rainStartTimeFormatted = "--:--";

                            try {
                                // rainStartTime is read as epoch seconds and multiplied by 1000
                                // for Calendar. A value of 0 or below, or one that does not parse,
                                // leaves "--:--".
                                Long startEpoch = Long.parseLong(response.summary.rainStartTime);

                                if (startEpoch > 0) {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(startEpoch * 1000);
                                    rainStartTimeFormatted = getString(R.string.date_format, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                                }
                            } catch (NumberFormatException ignored) {
                            }

                            // The resource string is used as a format that takes the start time as
                            // its argument.
                            summaryText = getResources().getString(alertResId, rainStartTimeFormatted);
                        }

                        if (!alertText.getText().equals(summaryText) || markerChanged) {
                            alertText.setText(summaryText);
                            graphAlertText.setText(summaryText);

                            String alertColor = response.summary.color;
                            int backgroundDrawable;
                            int iconDrawableGraph;
                            int iconDrawable = R.drawable.ic_splash;

                            // Picks the info button background, the graph icon's tint colour and
                            // the icon. "orange" and "red" get active styles, and every other
                            // colour gets the inactive style and the no-rain icon.
                            switch (alertColor) {
                                case "orange":
                                    backgroundDrawable = R.drawable.splash_warning_background;
                                    iconDrawableGraph = R.color.splash_pre_warning_active;
                                    break;
                                case "red":
                                    backgroundDrawable = R.drawable.splash_active_background;
                                    iconDrawableGraph = R.color.splash_warning_active;
                                    break;
                                default:
                                    backgroundDrawable = R.drawable.splash_inactive_background;
                                    iconDrawableGraph = R.color.splash_warning_inactive;
                                    iconDrawable = R.drawable.ic_no_splash;
                                    break;
                            }

                            infoButton.setBackgroundResource(backgroundDrawable);
                            buttonIcon.setImageResource(iconDrawable);
                            graphbuttonIcon.setBackgroundColor(ContextCompat.getColor(getContext(), iconDrawableGraph));
                            graphbuttonIcon.setImageResource(iconDrawable);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getSelectedLocation() != null) {
                    // Even on failure the marker is placed at the selected location, so the map
                    // still shows where the user is looking.
                    placeMarker(getSelectedLocation().toLatLng());
                }

                Context context = getContext();
                if (context != null) {
                    FragmentExtensionsKt.showToast(
                            GoogleMapsSplashFragment.this,
                            R.drawable.ic_warning_message,
                            context.getString(R.string.temporary_not_available),
                            Toast.LENGTH_LONG,
                            true,
                            true
                    );
                }
            }
        });
        req.setShouldCache(false);
        req.setTag(this);
        GlobalRequestQueue.getInstance().add(req);
    }

    /**
     * Makes the overlay for layerName the current one and hides the previous current overlay by
     * setting it fully transparent. A new overlay is created and cached on first use. It starts
     * invisible during the first pass and visible afterwards; a cached one is made visible only
     * after the first pass.
     */
    protected void showTileOverlay(final String layerName, boolean initialFadeIn) {
        if (currentTileOverlay != null) {
            currentTileOverlay.setTransparency(1f);
        }
        currentTileOverlay = tileOverlayCache.get(layerName);
        if (currentTileOverlay == null) {
            OverZoomTileProvider tileProvider = new OverZoomTileProvider(new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {
                    try {
                        final String url = tileUrlTemplate.replace("{t}", layerName).replace("{z}", Integer.toString(z)).replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y));
                        return new URL(url);
                    } catch (MalformedURLException e) {
                        // A URL that cannot be built is thrown as an AssertionError instead of
                        // returning null.
                        throw new AssertionError(e);
                    }
                }
            }, this);
            TileOverlayOptions options = new TileOverlayOptions();
            options.tileProvider(tileProvider);
            currentTileOverlay = map.addTileOverlay(options);
            currentTileOverlay.setTransparency(initialFadeIn ? 1f : 0f);
            currentTileOverlay.setZIndex(1f);
            // Fade-in is off, so switching transparency between frames changes the picture at
            // once.
            currentTileOverlay.setFadeIn(false);
            tileOverlayCache.put(layerName, currentTileOverlay);
        } else {
            if (!initialFadeIn) {
                currentTileOverlay.setTransparency(0f);
            }
        }
    }

    @Override
    protected Ads.TargetZone getTargetZone() {
        return Ads.TargetZone.WEERPLAZA_BUIENRADAR;
    }

    /**
     * While the graph is open, reverses the shift applied by centerOnMarker. The camera centre's
     * screen point is moved up by markerOffsetY, giving the position that sits above the graph.
     * Otherwise it defers to the parent.
     */
    @Override
    protected LatLng getCameraTarget(GoogleMap map) {
        if (isGraphShown()) {
            LatLng latLng = map.getCameraPosition().target;
            Projection projection = map.getProjection();
            Point point = projection.toScreenLocation(latLng);
            point.x += 0;
            point.y -= markerOffsetY;
            return projection.fromScreenLocation(point);
        } else {
            return super.getCameraTarget(map);
        }
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.nav_splash);
    }

    @Override
    protected void reloadMap() {
        // Always a full load, which requests new data after moving the camera.
        loadLocationData(true);
    }

    @Override
    protected void loadLocationData(boolean initialLoad) {
        if (getSelectedLocation() == null) {
            return;
        }
        JaldaViaLocation location = getSelectedLocation();
        if (location == null || map == null || content == null || locationButton == null) {
            return;
        }
        if (location.isCountryOrContinent) {
            // A country or continent replaces zoomLevel with its own value, but only when that
            // value is positive.
            if (location.zoomLevel > 0) {
                zoomLevel = location.zoomLevel;
            }
        }

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location.toLatLng(), zoomLevel);
        map.animateCamera(cameraUpdate);
        locationButton.setText(location.name);
        content.animate().alpha(1f);
        if (initialLoad) {
            reloadSelectedData();
        } else if (isGraphShown()) {
            centerOnMarker();
        }

        // initBilling reads this visibility to decide whether its load counts as a status change.
        gotoSelectedLocation.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!markerIconOnly) {
            expandButton.setVisibility(View.VISIBLE);
            precipitationGraph.setVisibility(View.VISIBLE);
        }
        splashSelection.setVisibility(View.VISIBLE);

        prepareMapPaints();
        precipitationGraphChart.setListener(this);
        precipitationGraph.post(
                new Runnable() {
                    @Override
                    public void run() {
                        View view = mapFragment == null ? null : mapFragment.getView();
                        // Tries again every 1000 ms until the map view exists, the graph has a
                        // width, and the map is at least as tall as the graph.
                        if (view == null || precipitationGraph.getWidth() == 0 || view.getHeight() < precipitationGraph.getHeight()) {
                            precipitationGraph.postDelayed(this, 1000);
                            return;
                        }

                        precipitationGraph.setX(precipitationGraph.getWidth());
                        // Uses half the free height above the graph when the toolbar is visible,
                        // and a third otherwise. Example: map 1600 px and graph 400 px give 600 or
                        // 400.
                        markerOffsetY = (view.getHeight() - precipitationGraph.getHeight()) / (toolbar.getVisibility() == View.VISIBLE ? 2 : 3);

                        // The expand button straddles the graph's left edge by two thirds of its
                        // width, and its vertical centre lies on the graph's top edge.
                        expandButton.setX(precipitationGraph.getX() - expandButton.getWidth() / 1.5f);
                        expandButton.setY(precipitationGraph.getY() - expandButton.getHeight() / 2);
                    }
                }
        );

        splashSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching between last hour and next two hours neither changes the graph state
                // nor cancels pending requests.
                loadSelectedData(false, false);
            }
        });
    }

    @Override
    public void onIndexSelected(int index) {
        if (precipList == null || index > precipList.size() - 1) {
            return;
        }
        animationRunnable.showFrame(index);
    }

    @Override
    protected void onLocationSelected() {
        nextTwoHours.setChecked(true);
    }

    /**
     * Together with onPress this pauses the loop while the chart is touched and restarts it on
     * release.
     */
    @Override
    public void onRelease() {
        startAnimation();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each location published on the splash bus is applied on the main thread and triggers a
        // full reload. onDestroyView clears the subscription.
        subscriptions.add(
                BusKt.getSplashLocationPublisher()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<JaldaViaLocation>() {
                            @Override
                            public void call(JaldaViaLocation location) {
                                Timber.d("Going to %f,%f at zoomLevel %f", location.latitude, location.longitude, location.zoomLevel);
                                locationUtil.setSelectedLocation(location);
                                reloadMap();
                            }
                        }));
    }

    @Override
    protected void onBannerHeightChanged(int height) {
        expandButton.setY(precipitationGraph.getY() - expandButton.getHeight() / 2);
    }

    @Override
    @OnClick(R.id.location_button)
    public void onEditLocation() {
        startActivityForResult(new Intent(activity, EditFavoritesActivity.class), 1);
    }

    @Override
    protected void onHdModeChanged(boolean hdRadarEnabled) {
        loadSelectedData(false, false);
    }

    @Override
    protected void onMapMoveStarted() {
        mapMoving = true;
    }

    @OnClick(R.id.expand)
    public void toggleGraph(View view) {
        updateGraphState(!isGraphShown(), true);
    }

    @Override
    public void onDestroyView() {
        subscriptions.clear();
        super.onDestroyView();
    }

    @Override
    protected void onMapIdle() {
        mapMoving = false;
        if (pendingMarkerUpdate) {
            pendingMarkerUpdate = false;
            centerOnMarker();
        }
    }

    @Override
    public void onPress() {
        stopAnimation();
    }

    public void refreshIfLocated() {
        if (!isCurrentLocation()) {
            return;
        }
        resetPosition();
    }

    /**
     * Stops the loop and sends it back to its first pass, then removes the ground overlay and
     * every cached tile overlay. The next frames therefore rebuild and preload all images.
     */
    protected void clearOverlays() {
        stopAnimation();
        animationRunnable.reset();
        if (groundOverlay != null) {
            groundOverlay.remove();
            groundOverlay = null;
        }
        bitmapDescriptorCache.clear();
        if (tileOverlayCache != null) {
            for (TileOverlay to : tileOverlayCache.values()) {
                to.remove();
            }
            tileOverlayCache.clear();
        }
    }

    @Override
    protected void initBilling() {
        super.initBilling();

        JaldaViaLocation location = getSelectedLocation();
        if (location == null) {
            return;
        }
        locationButton.setText(location.name);
        // A status change and request cancellation both apply only when gotoSelectedLocation is
        // hidden.
        loadSelectedData(gotoSelectedLocation.getVisibility() == View.GONE, gotoSelectedLocation.getVisibility() == View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (this.map == null) {
            JaldaViaLocation location = getSelectedLocation();
            if (location != null) {
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location.toLatLng(), zoomLevel);
                map.moveCamera(cameraUpdate);
            }
        }
        // A different map object hides the time label; showFrame shows it again for the forecast
        // view.
        if (this.map != map) {
            // New map, hide imageTime
            imageTime.setVisibility(View.INVISIBLE);
        }
        super.onMapReady(map);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_help) {
            startActivity(new Intent(activity, SplashHelpActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void startAnimation() {
        // Stopping first guarantees at most one loop is queued. When the fragment is not resumed,
        // the toggle is left unchecked and nothing is posted.
        stopAnimation();
        if (!isResumed()) {
            return;
        }
        playPauseToggle.setChecked(true);
        animationHandler.post(animationRunnable);
    }

    protected void stopAnimation() {
        playPauseToggle.setChecked(false);
        animationHandler.removeCallbacksAndMessages(null);
    }

    @OnClick(R.id.play_pause)
    void togglePlayPause(CheckBox me) {
        if (me.isChecked()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    protected void reloadSelectedData() {
        loadSelectedData(true, true);
    }

    /**
     * cancelPending also serves as moveCamera for the forecast load. A checked id matching neither
     * button only clears the overlays.
     */
    protected void loadSelectedData(boolean statusChanged, boolean cancelPending) {
        if (cancelPending) {
            GlobalRequestQueue.getInstance().cancelAll(this);
        }
        clearOverlays();

        int selectedId = splashSelection.getCheckedRadioButtonId();
        switch (selectedId) {
            case R.id.last_hour:
                loadLastHourData();
                break;
            case R.id.next_two_hours:
                loadForecastData(statusChanged, cancelPending);
                break;
        }
    }

    @Override
    protected void savePreferences() {
        stopAnimation();
        alertHandler.removeCallbacksAndMessages(null);
        clearOverlays();

        super.savePreferences();
    }

    /**
     * Replaces any existing marker. The anchor (0.5, 0.25) is horizontally centred and a quarter
     * of the way down the label bitmap. The label reads "--:--" until showFrame sets a time, and
     * the marker is hidden for a country or continent.
     */
    protected void placeMarker(LatLng position) {
        if (this.map == null) {
            return;
        }
        if (currentMarker != null) {
            currentMarker.remove();
        }
        final GoogleMap map = this.map;
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.anchor(0.5f, 0.25f);
        currentMarker = map.addMarker(markerOptions);
        currentMarker.setIcon(createLabelIcon("--:--"));
        if (getSelectedLocation() != null) {
            currentMarker.setVisible(!getSelectedLocation().isCountryOrContinent);
        }
    }

    @Override
    protected int getAdLabelRes() {
        return R.string.zone_splash_atf;
    }

    /**
     * A frame loop that can jump to a given frame and return to its initial state.
     */
    protected interface AnimationRunnableInterface extends Runnable {
        public void showFrame(Integer frameIndex);

        public void reset();
    }

    /**
     * Makes one pass through the frames with no delay, preloading their images while keeping them
     * hidden or unswapped, then cycles with 500 ms per tick. With 3 frames, ticks show 0, 1, 2;
     * the fourth tick only wraps back to 0.
     */
    protected class RainAnimationRunnable implements Runnable, AnimationRunnableInterface {
        private boolean firstLoop = true;
        int frameIndex = 0;

        @Override
        public void showFrame(Integer frameIndex) {
            if (!isAdded()) {
                return;
            }

            // Stores the index so run continues from here. The index must be inside precipList.
            this.frameIndex = frameIndex;
            Splash.Precip precip = precipList.get(this.frameIndex);

            if (hdRadarEnabled) {
                loadOverlayImage(precip.layerNameHD, firstLoop);
            } else {
                showTileOverlay(precip.layerName, firstLoop);
            }

            if (currentMarker == null) {
                return;
            }

            currentMarker.setIcon(createLabelIcon(precip.getTime() != null ? precip.getTime() : "--:--"));
            // The time label and info button appear only for the forecast view and not in
            // icon-only mode.
            if (!markerIconOnly && splashSelection.getCheckedRadioButtonId() != R.id.last_hour) {
                imageTime.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
            }
            imageTime.setText(precip.getTime());
            precipAmount.setText(precip.getTime() + "\n" + getString(R.string.precip_amount, precip.precipAmount));

            // The chart's highlight follows the animation only after the first pass.
            if (!firstLoop) {
                precipitationGraphChart.setAnimationIndex(frameIndex);
            }
        }

        @Override
        public void reset() {
            firstLoop = true;
            frameIndex = 0;
        }

        @Override
        public void run() {
            if (precipList == null) {
                return;
            }
            // Reaching the end shows nothing on that tick. It wraps to frame 0 and ends the first
            // pass, so later ticks use the 500 ms delay.
            if (frameIndex < precipList.size()) {
                showFrame(frameIndex);
                frameIndex++;
            } else {
                frameIndex = 0;
                firstLoop = false;
            }

            // The chain only continues while isResumed() is true. Otherwise it ends until startAnimation
            // posts it again.
            if (isResumed()) {
                animationHandler.postDelayed(this, firstLoop ? 0 : 500);
            }
        }
    }
}
