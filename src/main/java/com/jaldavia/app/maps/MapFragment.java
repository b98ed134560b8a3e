/*
 * Shows an osmdroid map with an AnimatedOverlay that plays the layers of a map fetched by id.
 * onCreate restores state and builds the overlay with a cached OkHttp client. onViewCreated
 * creates the MapView and progress bar and adds the overlay. onResume reapplies the saved
 * position, restarts animation and registers for sticky events, which onPause undoes. loadMap
 * fetches the map over Volley, stores its bounds and layers, and calls showFrame to load tiles. A
 * later TilesLoadedEvent hides the progress bar and restarts playback at frame 0. animationHandler
 * runs the self-rescheduling frame chain, and touchHandler debounces reloads after touches,
 * scrolls and zooms.
 */
package com.jaldavia.app.maps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.R;
import com.jaldavia.app.api.MapRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.maps.events.SelectedLocationEvent;
import com.jaldavia.app.maps.events.TilesLoadedEvent;
import com.jaldavia.app.model.Map;
import com.jaldavia.app.settings.EditFavoritesActivity;
import com.jaldavia.app.ui.BaseFragment;
import com.jaldavia.app.volley.GlobalRequestQueue;
import com.jaldavia.app.volley.UrlRewriteInterceptor;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapFragment extends BaseFragment {

	/**
	 * May stay null when the layout has no location_button; every use checks for null first.
	 */
	@Optional
	@InjectView(R.id.location_button)
	protected Button mLocationButton;

	@InjectView(R.id.map_container)
	ViewGroup mMapContainer;

	// zoom and location references
	GeoPoint mapCenter;
	/**
	 * Replaced by a SelectedLocationEvent only when the ids differ; MapFragmentState saves and
	 * restores it.
	 */
	public JaldaViaLocation currentLocation;

	// mapview
	protected MapView mapView;
	protected AnimatedOverlay animatedOverlay;

	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, scheduleRefresh and
	 * showFrame do nothing.
	 */
	private boolean userTouching;

	/**
	 * Bounds from the latest map response, passed to the overlay's loadTiles.
	 */
	private BoundingBoxE6 bounds;
	private String currentMapId;

	protected boolean animationEnabled = true;

	protected List<Map.Layer> layers = new ArrayList<>(16);

	protected ProgressBar progressBar;

	protected View.OnClickListener onLocationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openEditFavorites();
		}
	};
	/**
	 * Replaced in onCreate by getDefaultZoom(), then possibly by the restored value, and captured
	 * again in onSaveInstanceState.
	 */
	int zoomLevel = 8;
	private Handler animationHandler = new Handler();
	private int currentLayerIndex = 0;

	/**
	 * Volley's cancelAll matches tags by identity, so this per-instance object cancels only this
	 * fragment's map requests.
	 */
	private byte[] requestTag = new byte[0];

	private Handler touchHandler = new Handler();
	/**
	 * Polls every 250 ms while mapView.isAnimating() returns true, then reloads frames for
	 * currentLayerIndex.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Defers the reload while the map is still moving, checking again every 250 ms until
			// it stops.
			if(mapView.isAnimating()) {
				Log.d("MapFragment", "MapView is animating");
				touchHandler.postDelayed(this, 250);
			} else {
				showFrame(currentLayerIndex);
			}
		}
	};

	/**
	 * Static, so every fragment instance shares one 20 MiB (20 × 1024 × 1024 = 20,971,520 bytes)
	 * cache, placed in the cache directory of the activity that first created it.
	 */
	private static Cache httpCache;

	private okhttp3.OkHttpClient createHttpClient(){
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		builder.connectTimeout(5, TimeUnit.SECONDS);
		builder.readTimeout(5, TimeUnit.SECONDS);
		builder.addInterceptor(new UrlRewriteInterceptor());

		if (httpCache == null) {
			httpCache = new Cache(new File(getActivity().getCacheDir(), "a"), 20 * 1024 * 1024);
		}
		builder.cache(httpCache);

		return builder.build();
	}

	@Override
	public void onResume() {
		super.onResume();
		// mapCenter is non-null only after a restore or save. Zoom is set at once, but the center
		// is set on a later main-thread pass. It is then cleared so that a later resume without
		// saved state keeps the current view.
		if (mapCenter != null) {
			mapView.getController().setZoom(zoomLevel);
			mapView.post(new Runnable() {
				@Override
				public void run() {
					if (mapCenter != null) {
						mapView.getController().setCenter(mapCenter);
					}

					mapCenter = null;
				}
			});
		}

		if(animationEnabled) {
			startAnimation();
		}

		// Sticky registration delivers the last posted SelectedLocationEvent straight away;
		// onPause unregisters.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save center and position
		zoomLevel = mapView.getZoomLevel();
		mapCenter = (GeoPoint) mapView.getMapCenter();

		MapFragmentState.saveState(this, outState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.inject(this, view);

		// create mapview
		mapView = createMapView();
		mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mapView.setMultiTouchControls(true);
		mapView.setMinZoomLevel(2);

		mapView.getController().setZoom(zoomLevel);
		mMapContainer.addView(mapView);

		// progress bar
		progressBar = new ProgressBar(getActivity());
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mMapContainer.addView(progressBar, params);

		// Returns false so the MapView still handles the gesture. A touch-down stops pending
		// reloads, the animation and the overlay's pending loads. Lifting the finger schedules one
		// reload 1 s later.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					touchHandler.removeCallbacksAndMessages(null);
					animationHandler.removeCallbacksAndMessages(null);
					animatedOverlay.cancelPending();
					userTouching = true;
				} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					userTouching = false;
					touchHandler.removeCallbacksAndMessages(null);
					touchHandler.postDelayed(refreshRunnable, 1000);
				}
				return false;
			}
		});

		if (mLocationButton != null) {
			ViewCompat.setElevation(mLocationButton, getResources().getDimension(R.dimen.default_elevation));
			mLocationButton.setOnClickListener(onLocationClick);
		}

		// add animation overlay
		mapView.getOverlays().add(animatedOverlay);
	}

	protected MapView createMapView() {
		// Zoom 2 to 10 here matches the limits set below; the provider gets no download handler.
		JaldaViaTileSource tileSource = new JaldaViaTileSource("marble", 2, 10, null, "YOUR_ACCESS_TOKEN");
		JaldaViaTileProvider tileProvider = new JaldaViaTileProvider(tileSource, null);

		MapView mapView = new MapView(getActivity().getApplicationContext(), 0, new DefaultResourceProxyImpl(getActivity().getApplicationContext()), tileProvider);
		mapView.setMaxZoomLevel(10);
		mapView.setMinZoomLevel(2);
		// Each scroll or zoom event restarts the 250 ms reload timer, so tiles reload once the map
		// has settled; returning false leaves the event to other handling.
		mapView.setMapListener(new MapListener() {
			@Override
			public boolean onZoom(ZoomEvent event) {
				scheduleRefresh(250);
				return false;
			}

			@Override
			public boolean onScroll(ScrollEvent event) {
				scheduleRefresh(250);
				return false;
			}
		});
		return mapView;
	}

	protected void loadMap(final String mapId) {
		// Cancelling by tag first keeps a slower, older response from overwriting the map being
		// loaded now.
		GlobalRequestQueue.getInstance().cancelAll(requestTag);

		// clear animation
		cancelAnimation(false);

		// A null id lifts the zoom and scroll limits and disables the overlay, which makes
		// showFrame return early.
		if (mapId == null) {
			mapView.setMaxZoomLevel(null);
			mapView.setScrollableAreaLimit(null);
			animatedOverlay.setEnabled(false);
			return;
		}

		Request<Map> mapRequest = new MapRequest(mapId, new Response.Listener<Map>() {
			@Override
			public void onResponse(Map map) {
				currentMapId = mapId;
				Map.Metadata.Bounds bounds;
				bounds = map.metadata.bounds;
				// Bounds arrive as north, east, south, west; they and the layers are stored even
				// when the empty check below returns.
				MapFragment.this.bounds = new BoundingBoxE6(bounds.n, bounds.e, bounds.s, bounds.w);
				layers = map.layers;

				// check if successful
				if (layers.isEmpty() || getActivity() == null) {
					return;
				}

				currentLayerIndex = 0;
				// The overlay must be enabled before showFrame, which otherwise returns without
				// loading.
				animatedOverlay.setEnabled(true);
				showFrame(0);
				onFrameChanged(0, layers.get(0));
				applyMapMetadata(map);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onMapError(error);
			}
		});
		mapRequest.setTag(requestTag);
		GlobalRequestQueue.getInstance().add(mapRequest);
	}

	protected void redraw() {
		mapView.invalidate();
		resumeIfPaused();
	}

	protected void applyMapMetadata(Map map) {
		// The progress bar stays visible until a TilesLoadedEvent hides it or
		// cancelAnimation(true) runs.
		progressBar.setVisibility(View.VISIBLE);
		mapView.setMaxZoomLevel(map.metadata.maxZoom);
		mapView.setMinZoomLevel(map.metadata.minZoom);
		Map.Metadata.Bounds bounds = map.metadata.bounds;
		BoundingBoxE6 boundingBox = new BoundingBoxE6(bounds.n, bounds.e, bounds.s, bounds.w);
		mapView.setScrollableAreaLimit(boundingBox);
	}

	protected void onMapError(VolleyError error) {
		// implement in subclass
	}

	protected void openEditFavorites() {
		Intent intent = new Intent(getActivity(), EditFavoritesActivity.class);
		getActivity().startActivityForResult(intent, 10);
	}

	protected void onFrameChanged(int frameIndex, Map.Layer layer) {

	}

	/**
	 * Called in onCreate before the saved state is restored, so a restored zoom wins.
	 */
	protected int getDefaultZoom() {
		return 8;
	}

	protected void showLocationName(JaldaViaLocation location) {
		if (mLocationButton == null) return;
		// show location name
		if (location == null || location.name == null) {
			mLocationButton.setText("?");
		} else {
			mLocationButton.setText(location.name);
		}
	}

	/**
	 * Passing false only drops the pending step and keeps animationEnabled, so resumeIfPaused or
	 * onResume can restart it; passing true stops playback until startAnimation runs again.
	 */
	protected void cancelAnimation(boolean disableAnimation) {
		animationHandler.removeCallbacksAndMessages(null);

		if(disableAnimation) {
			animationEnabled = false;
			progressBar.setVisibility(View.GONE);
		}
	}

	protected void scheduleRefresh(int delay) {
		// Each call replaces the pending reload, so scroll events 100 ms apart keep pushing it
		// back until 250 ms after the last one. While touching nothing is scheduled, because
		// ACTION_UP posts its own reload.
		if(!userTouching) {
			touchHandler.removeCallbacksAndMessages(null);
            touchHandler.postDelayed(refreshRunnable, delay);
        }
	}

	protected void resumeIfPaused() {
		Log.d("MapFragment", "Resume if paused: " + animationEnabled);
		if(animationEnabled) {
			startAnimation();
		}
	}

	protected void postSelectedLocation(JaldaViaLocation location) {
		// Posted sticky so subscribers registering later, including this fragment's
		// registerSticky, still receive it.
		EventBus.getDefault().postSticky(new SelectedLocationEvent(location, false));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default zoom is set first so restoreState can override it; the overlay is built here so
		// onViewCreated can add it.
		zoomLevel = getDefaultZoom();

		// restore saved state
		MapFragmentState.restoreState(this, savedInstanceState);

		animatedOverlay = new AnimatedOverlay(getActivity(), createHttpClient());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// detach overlays manually
		List<Overlay> overlays = new ArrayList<>(mapView.getOverlays());
		animatedOverlay.cancelPending();
		mapView.getOverlays().clear();
		for(Overlay overlay : overlays)
			overlay.onDetach(mapView);
		mapView.onDetach();

		// remove injections
		ButterKnife.reset(this);

		// Empties the pool shared by all tile providers.
		BitmapPool.getInstance().clearBitmapPool();
	}

	protected void setLocationButtonVisible(boolean visible) {
		if(mLocationButton != null) {
			mLocationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void startAnimation() {
		// Clears any pending step so only one self-rescheduling chain exists. The next step fires
		// after 500 ms if prepareNextFrame() is true, otherwise after 1500 ms.
		animationHandler.removeCallbacksAndMessages(null);

		// check if layers exist
		if(layers.isEmpty()) return;

		// check fragment state
		if(!isVisible()) return;

		Log.d("MapFragment","startAnimation");
		animationEnabled = true;

		// true from prepareNextFrame gives a 500 ms step, false gives 1500 ms.
		boolean currentlyVisible = animatedOverlay.prepareNextFrame();
		long duration = currentlyVisible ? 500 : 1500;
		animationHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int frameCount = animatedOverlay.advanceFrame();
				// The value from advanceFrame() indexes layers, so it must stay below layers.size().
				onFrameChanged(frameCount, layers.get(frameCount));

				// The chain continues only while animationEnabled is true; a hidden fragment or
				// empty layers end it at the next step.
				if(animationEnabled) {
					startAnimation();
				}
			}
		}, duration);
	}

	protected void showFrame(int i) {
		// check if context valid
		if(getActivity() == null) return;

		// check if user is touching map screen
		if(userTouching) return;

		// check if layers exist
		if(layers.isEmpty()) return;

		// check if overlay ready
		if(!animatedOverlay.isEnabled()) return;

		// Layer names keep the order of layers, so a frame index picks the same layer in both
		// lists.
		List<String> layerList = new ArrayList<>(layers.size());
		for(Map.Layer sLayer : layers) {
			layerList.add(sLayer.layerName);
		}

		progressBar.setVisibility(View.VISIBLE);
		animatedOverlay.loadTiles(currentMapId, mapView, layerList, bounds);
		// Restarts the frame chain if animation is enabled; startAnimation itself returns early
		// when the fragment is not visible.
		resumeIfPaused();
	}

	/**
	 * Delivered on the main thread; frame 0 is selected before redraw, which also restarts the
	 * animation chain.
	 */
	public void onEventMainThread(TilesLoadedEvent event) {
		// all tiles are cached, show animation
		progressBar.setVisibility(View.GONE);
		Log.d("MapFragment", "Preload complete");
		animatedOverlay.setCurrentFrame(0);
		redraw();
	}

	public void onEvent(SelectedLocationEvent event) {
		// An event for the same location id as the current one is ignored, so the button text is
		// not reset.
		if(currentLocation == null || !currentLocation.id.equals(event.location.id)) {
			currentLocation = event.location;
			showLocationName(event.location);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);

		// Both this fragment and requestTag are used as tags, so requests tagged with either are
		// cancelled.
		GlobalRequestQueue.getInstance().cancelAll(this);
		GlobalRequestQueue.getInstance().cancelAll(requestTag);

		touchHandler.removeCallbacksAndMessages(null);

		cancelAnimation(false);
		// The overlay's pending loads are cancelled after both handlers are cleared, so no queued
		// step can start new ones.
		animatedOverlay.cancelPending();
	}

}
