/*
 * Shows lightning flashes near a selected location on the map. While resumed it polls the server
 * through the global Volley queue, adds each batch to a FlashOverlay with staggered delays, and
 * polls again 20 s after each response or error. The nearest flash sets the button's background
 * and a distance label that eases from the old value to the new one. Radar and cloud checkboxes
 * choose the map layer, and a billing check decides whether a banner ad is shown. onPause stops
 * the polling, the pending handler work and the billing subscription that onResume starts.
 */
package com.jaldavia.app.flash;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import butterknife.InjectView;

import ch.hsr.geohash.GeoHash;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.R;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.api.FlashRequest;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.maps.MapFragment;
import com.jaldavia.app.model.Flash;
import com.jaldavia.app.model.FlashResponse;
import com.jaldavia.app.model.Map;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.List;

import org.osmdroid.util.GeoPoint;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 1. Start requesting flashes from the server
 * 2. Wait for the response
 * 3. Animate flashes
 */
public class FlashFragment extends MapFragment {

	/**
	 * Map layer key derived from the two toggles; FlashFragmentState saves and restores it along
	 * with them.
	 */
	String layer = null;
	boolean showRadar, showClouds;
	/**
	 * Set from builder arguments. selectedLocation may also come from saved state, which is
	 * applied after the arguments and so wins.
	 */
	boolean showLocationSelector = true;
	JaldaViaLocation selectedLocation;
	
	/**
	 * Sent with each request and replaced by the response's value; compared against
	 * System.currentTimeMillis() in onResume, so it is a millisecond time.
	 */
	private long updateToken = 0L;
	/**
	 * Carries both the distance animation ticks and the pending refresh; cancelFlashRequests
	 * clears all of them at once.
	 */
	private Handler handler = new Handler();
	private FlashOverlay flashOverlay;
	private DecelerateInterpolator interpolator = new DecelerateInterpolator(2);
	private long animationStartTime = 0;
	private int layoutResId;
	/**
	 * In kilometres; the label animates from previousDistance to currentDistance.
	 */
	private int currentDistance, previousDistance;
	private static final int ANIMATION_DURATION_MS = 2000;

	
	@InjectView(R.id.toggle_clouds) protected CheckBox mToggleClouds;
	@InjectView(R.id.toggle_radar) protected CheckBox mToggleRadar;

	@InjectView(R.id.flash_button) View mFlashButton;
	@InjectView(R.id.banner_container) ViewGroup mBannerContainer;
	TextView alertText;
	
	private Subscription billingSubscription;

	private Runnable distanceUpdater = new Runnable() {
		
		@Override
		public void run() {
			updateDistanceText();
		}
	};
	
	public FlashFragment() {
		this(R.layout.fragment_flash);
	}
	
	/**
	 * Lets subclasses supply their own layout; the no-arg constructor uses
	 * R.layout.fragment_flash.
	 */
	@SuppressLint("ValidFragment")
	protected FlashFragment(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	private void updateDistanceText() {
		// Drops any queued tick, so a restart from updateFlashDistance does not leave two chains
		// running.
		handler.removeCallbacks(distanceUpdater);
		long currentTime = SystemClock.elapsedRealtime();
		long elapsedTime = currentTime - animationStartTime;
		int difference = currentDistance - previousDistance;

		if (elapsedTime < ANIMATION_DURATION_MS) {
			// DecelerateInterpolator(2) maps t to 1 - (1 - t)^4. At 1000 ms, t is 0.5 and gives
			// 0.9375, so going from 20 km to 10 km shows 20 - 10 * 0.9375 = 10.625 before unit
			// conversion.
			float animationProgress = interpolator.getInterpolation(elapsedTime / (float) ANIMATION_DURATION_MS);
			int distance = (int) UnitsUtil.distanceUnit.convert(previousDistance + difference * animationProgress);
			alertText.setText(getString(R.string.flash_distance, distance, getString(UnitsUtil.distanceUnit.getLabelRes())));
			// Posts the next tick in 16 ms until the 2000 ms have passed.
			handler.postDelayed(distanceUpdater, 16);
		} else {
			// Once the duration has passed it shows the exact target and stops posting.
			int distance = (int) UnitsUtil.distanceUnit.convert(currentDistance);
			alertText.setText(getString(R.string.flash_distance, distance, getString(UnitsUtil.distanceUnit.getLabelRes())));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Throws when no arguments are set, so the fragment must be created with
		// FlashFragmentBuilder; restored state is applied afterwards and overrides the arguments.
		FlashFragmentBuilder.applyArguments(this);
		FlashFragmentState.restoreState(this, savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.flash, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(layoutResId, container, false);
		return view;
	}

	@Override
	protected int getDefaultZoom() {
		return 9;
	}

	@Override
	protected void redraw() {
		animatedOverlay.setCurrentFrame(0);
	}
	
	/**
	 * Hook for subclasses, called just before each flash request is queued.
	 */
	protected void onRequestStarted() {
		
	}
	
	/**
	 * Hook for subclasses, called each time a refresh is posted.
	 */
	protected void onRefreshScheduled() {
		
	}

	/**
	 * Both toggles give "radcloud", clouds alone "sat", radar alone "rad", and neither gives null.
	 */
	private void updateLayers() {
		if (showClouds && showRadar) {
			layer = "radcloud";
		} else if (showClouds) {
			layer = "sat";
		} else if (showRadar) {
			layer = "rad";
		} else {
			layer = null;
		}

		loadMap(layer);
		mapView.invalidate();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A new overlay is made for each view; onDestroyView drops it.
		flashOverlay = new FlashOverlay(getActivity());
		flashOverlay.setRangeRingsVisible(true);
		flashOverlay.setCrosshairVisible(true);
		if (selectedLocation != null) {
			flashOverlay.setLocation(selectedLocation.latitude, selectedLocation.longitude);
		}
		mapView.getOverlays().add(flashOverlay);

		((ImageView) mFlashButton.findViewById(R.id.icon)).setImageResource(R.drawable.ic_flash);
		((TextView) mFlashButton.findViewById(R.id.button_title)).setText(R.string.flash_title);
		alertText = (TextView) mFlashButton.findViewById(R.id.alert_text);
		alertText.setText(R.string.no_flash_detected);
		mFlashButton.setBackgroundResource(R.drawable.splash_inactive_background);
		ViewCompat.setElevation(mFlashButton, getResources().getDimension(R.dimen.default_elevation));
		// Loads the layer restored together with the toggles.
		loadMap(layer);

		mToggleRadar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				showRadar = isChecked;
				updateLayers();
			}
		});
		mToggleClouds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				showClouds = isChecked;
				updateLayers();
			}
		});

		mFlashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedLocation != null) {
					showLocationName(selectedLocation);
				}
			}
		});

		setLocationButtonVisible(showLocationSelector);
		cancelAnimation(true);
	}

	@Override
	protected void applyMapMetadata(Map map) {
		super.applyMapMetadata(map);
		mapView.setScrollableAreaLimit(null);
		// Caps the zoom at the layer's maximum and zooms out if the map is currently past it.
		mapView.setMaxZoomLevel(map.metadata.maxZoom);
		if (mapView.getZoomLevel(true) > map.metadata.maxZoom) {
			mapView.getController().setZoom(map.metadata.maxZoom);
		}

		// Re-adding moves the flash overlay to the end of the overlay list, after any overlay
		// added meanwhile.
		mapView.getOverlays().remove(flashOverlay);
		mapView.getOverlays().add(flashOverlay);
	}

	/**
	 * Moves the map and the flash overlay to the given location.
	 */
	@Override
	protected void showLocationName(final JaldaViaLocation location) {
		super.showLocationName(location);

		// Set zoom level if this is the first time we select a location
		if (selectedLocation == null) {
			mapView.getController().setZoom(9);
		}

		mapView.post(new Runnable() {
			@Override
			public void run() {
				mapView.getController().setCenter(new GeoPoint(location.latitude, location.longitude));
			}
		});
		selectedLocation = location;
		flashOverlay.setLocation(location.latitude, location.longitude);
		flashOverlay.selectNearest(true);

		// Shows the nearest flash distance for the new location; a distance under 1 km leaves the
		// label unchanged.
		updateFlashDistance(flashOverlay.getNearestDistance());
	}

	private void removeDuplicateFlashes(List<Flash> flashes) {
		// Geohash precision by zoom: below 6 gives 3 characters, 6 gives 4, 7 and 8 give 5, and 9
		// and above give 6, so cells shrink as the user zooms in.
		int zoomLevel;
		if (mapView.getZoomLevel() < 9) {
			zoomLevel = mapView.getZoomLevel() >= 7 ? 5 : mapView.getZoomLevel() >= 6 ? 4 : 3;
		} else {
			zoomLevel = 6;
		}

		// Flashes sharing a geohash cell are reduced to one
		ArrayMap<Object, Flash> flashMap = new ArrayMap<>(flashes.size());
		for (Flash flash : flashes) {
			// A later flash in the same cell replaces an earlier one.
			flashMap.put(GeoHash.geoHashStringWithCharacterPrecision(flash.latitude, flash.longitude, zoomLevel), flash);
		}
		// The caller's list is rewritten in place, and the order of ArrayMap values need not match
		// the input order.
		flashes.clear();
		flashes.addAll(flashMap.values());
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (selectedLocation != null) {
			postSelectedLocation(selectedLocation);
		}
	}

	private FlashFragmentContract getContract() {
		// The host activity must implement FlashFragmentContract, or this cast fails.
		return (FlashFragmentContract) getActivity();
	}

	@Override
	protected void showFrame(int frame) {
		// Keeps only the most recently added layer before the frame is drawn.
		if (!layers.isEmpty()) {
			Map.Layer layer = layers.get(layers.size() - 1);
			layers.clear();
			layers.add(layer);
		}
		super.showFrame(frame);
	}

	@Override
	public void onDestroyView() {
		// Clears all overlays, not only the flash overlay; onViewCreated builds a new one.
		mapView.getOverlays().clear();
		flashOverlay = null;
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_help:
				getContract().openHelp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void removeBanner() {
		mBannerContainer.removeAllViews();
	}

	private void scheduleFlashRefresh() {
		onRefreshScheduled();
		// Each response or error posts the next request 20000 ms later. Polling therefore runs as
		// a chain until cancelFlashRequests clears the handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestFlashes();
			}
		}, 20000);
	}

	private void updateFlashDistance(float meters) {
		// Truncates to whole kilometres. For example, 25400 m gives 25, which falls in the 11 to
		// 30 band and picks the warning background.
		int km = (int) (meters / 1000);
		// Below 1000 m the value is 0, and the distance, background and label all stay as they
		// were.
		if (km > 0) {
			previousDistance = currentDistance;
			currentDistance = km;
			if (currentDistance <= 10) {
				mFlashButton.setBackgroundResource(R.drawable.splash_active_background);
			} else if (currentDistance <= 30) {
				mFlashButton.setBackgroundResource(R.drawable.splash_warning_background);
			} else {
				mFlashButton.setBackgroundResource(R.drawable.splash_inactive_background);
			}
			// Restarts the easing from the previous value toward the new one.
			animationStartTime = SystemClock.elapsedRealtime();
			updateDistanceText();
		}
	}

	private void showAds() {
		// An existing banner is kept, so repeated resumes do not stack ads.
		if (mBannerContainer.getChildCount() == 0) {
			FragmentActivity activity = getActivity();
			// Skips the banner when the fragment has no activity.
			if (activity != null) {
				mBannerContainer.addView(Ads.createAdViewForResource(activity, Ads.createAdRequest(getContext(), null, null).build(), mBannerContainer,
						R.string.zone_flash_atf,
						adData));
			}
		}
	}

	private void cancelFlashRequests() {
		// A null token removes every callback and message, including the queued refresh and the
		// distance ticks.
		handler.removeCallbacksAndMessages(null);
		// Cancels in-flight requests tagged with this fragment in requestFlashes.
		GlobalRequestQueue.getInstance().cancelAll(this);
	}

	private void requestFlashes() {
		// Sends the last token, which is 0 after a reset in onResume.
		Request<FlashResponse> flashRequest = new FlashRequest(updateToken, new Response.Listener<FlashResponse>() {
			@Override
			public void onResponse(FlashResponse flashResponse) {
				updateToken = flashResponse.update;
				if (!flashResponse.flashes.isEmpty()) {
					removeDuplicateFlashes(flashResponse.flashes);
					// Spreads flash start delays over 5000 ms: 4 flashes give a step of 1250 and delays
					// 0, 1250, 2500, 3750. More than 5000 flashes all get delay 0.
					final int delayStepMs = 5000 / flashResponse.flashes.size();
					for (int i = 0; i < flashResponse.flashes.size(); i++) {
						Flash f = flashResponse.flashes.get(i);
						flashOverlay.addFlash(f.latitude, f.longitude, delayStepMs * i);
					}
					// Recomputes the nearest flash after adding the new batch.
					flashOverlay.selectNearest(false);
					updateFlashDistance(flashOverlay.getNearestDistance());
					mapView.invalidate();
				}

				// Runs whether or not any flashes arrived.
				scheduleFlashRefresh();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("FlashFragment", "Error updating flash", volleyError);
				scheduleFlashRefresh();
			}
		});

		onRequestStarted();

		// The tag lets cancelFlashRequests find and drop this request.
		flashRequest.setTag(this);
		GlobalRequestQueue.getInstance().add(flashRequest);
	}

	@Override
	public void onResume() {
		// Runs before super.onResume; it re-centers on the location and refreshes the distance.
		if (selectedLocation != null) {
			showLocationName(selectedLocation);
		}

		super.onResume();
		// Remove old updateToken if it's older than 5 minutes
		if (System.currentTimeMillis() - updateToken > 5 * 60 * 1000) {
			// For example, a token 400000 ms behind the current time exceeds 300000 and is reset;
			// a token of 0 also passes the test and stays 0.
			updateToken = 0;
		}

		// If the user has no subscription, or the check fails, the banner is shown; an active
		// subscription removes it.
		billingSubscription = new InAppBillingUtil().hasSubscription(getContext())
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						if (!aBoolean) {
							showAds();
						} else {
							removeBanner();
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						showAds();
					}
				});

		// Starts the polling chain; each resume restarts it.
		requestFlashes();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the toggles, layer and selected location for restoreState to read back.
		FlashFragmentState.saveState(this, outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling so that no refresh fires while the fragment is paused.
		cancelFlashRequests();
		// Created in onResume, so this relies on onResume having run before onPause.
		billingSubscription.unsubscribe();
	}

	/**
	 * Implemented by the host activity; FlashActivity opens the help screen.
	 */
	public interface FlashFragmentContract {
		void openHelp();
	}
}
