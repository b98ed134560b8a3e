/*
 * Shows an osmdroid map that switches between the "sat" and "radcloud" layers and marks the
 * selected location with a pointer overlay. onCreate restores the layer and location.
 * onViewCreated adds the overlay, wires the radar checkbox and loads the current layer, and
 * onActivityCreated re-posts a restored location. Zooming or scrolling schedules a refresh, each
 * new frame updates the time label, and new map metadata puts the overlay back on top. layerName
 * and selectedLocation are saved and restored through SatelliteFragmentState.
 */
package com.jaldavia.app.sun;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.maps.LocationPointerOverlay;
import com.jaldavia.app.maps.MapFragment;
import com.jaldavia.app.model.Map;

import java.io.InputStream;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SatelliteFragment extends MapFragment {
	@InjectView(R.id.toggle_radar)
	CheckBox mToggleRadar;
	@InjectView(R.id.image_time)
	TextView mLayerTime;
	private LocationPointerOverlay locationOverlay;

	/**
	 * Used as the default layer when nothing was restored. The radar checkbox switches between
	 * this value and "radcloud".
	 */
	String layerName = "sat";
	JaldaViaLocation selectedLocation;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps selectedLocation and layerName for SatelliteFragmentState.restoreState in onCreate.
		SatelliteFragmentState.saveState(this, outState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A new overlay is created for each view, so the restored location has to be copied onto
		// it here.
		locationOverlay = new LocationPointerOverlay(getActivity());

		if(selectedLocation != null) {
			locationOverlay.setLocation(selectedLocation.latitude, selectedLocation.longitude);
		}

		mapView.getOverlays().add(locationOverlay);

		mToggleRadar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored on the fragment so the choice is saved in onSaveInstanceState and loaded
				// again in onViewCreated after recreation.
				String layerName = isChecked ? "radcloud" : "sat";
				SatelliteFragment.this.layerName = layerName;
				loadMap(layerName);
			}
		});

		// Loads the restored layer, or "sat" on first creation.
		loadMap(layerName);
	}

	@Override
	protected MapView createMapView() {
		// The tile source supplies only a 256-pixel tile size and a zoom range of 0 to 18. Its
		// name, file name and drawable methods return null.
		ITileSource tileSource = new ITileSource() {
			@Override
			public int getTileSizePixels() {
				return 256;
			}

			@Override
			public String getTileRelativeFilenameString(MapTile tile) {
				return null;
			}

			@Override
			public int getMinimumZoomLevel() {
				return 0;
			}

			@Override
			public int getMaximumZoomLevel() {
				return 18;
			}

			@Override
			public Drawable getDrawable(InputStream stream) throws BitmapTileSourceBase.LowMemoryException {
				return null;
			}

			@Override
			public Drawable getDrawable(String url) throws BitmapTileSourceBase.LowMemoryException {
				return null;
			}

			@Override
			public String name() {
				return null;
			}

			@Override
			public int ordinal() {
				return 0;
			}

			@Override
			public String localizedName(ResourceProxy proxy) {
				return name();
			}
		};
		MapView mapView = new MapView(getActivity(), 256,
				new DefaultResourceProxyImpl(getActivity()),
				new MapTileProviderArray(tileSource, null, new MapTileModuleProviderBase[] {}));
		// Caps zoom at 8, below the tile source's maximum of 18. showLocationName also zooms to 8.
		mapView.setMaxZoomLevel(8);
		mapView.setMapListener(new MapListener() {
			@Override
			public boolean onZoom(ZoomEvent event) {
				// Zoom and scroll both ask the base fragment for a refresh with the same argument
				// of 250.
				SatelliteFragment.this.scheduleRefresh(250);
				return false;
			}

			@Override
			public boolean onScroll(ScrollEvent event) {
				SatelliteFragment.this.scheduleRefresh(250);
				return false;
			}
		});
		return mapView;
	}

	@Override
	protected void onFrameChanged(int frameIndex, Map.Layer layer) {
		super.onFrameChanged(frameIndex, layer);

		// The label becomes visible on the first frame, and after that only its text changes.
		if (mLayerTime.getVisibility() != View.VISIBLE) {
			mLayerTime.setVisibility(View.VISIBLE);
		}
		mLayerTime.setText(layer.getTime());
	}

	@Override
	protected void redraw() {
		super.redraw();
	}

	@Override
	protected void applyMapMetadata(Map map) {
		super.applyMapMetadata(map);

		// Removing and then re-adding the pointer places it last in the overlay list, so it is
		// drawn after, and over, the other overlays.
		mapView.getOverlays().remove(locationOverlay);
		mapView.getOverlays().add(locationOverlay);

		ViewCompat.postInvalidateOnAnimation(mapView);
	}

	@Override
	protected void showLocationName(final JaldaViaLocation location) {
		super.showLocationName(location);

		// A null selectedLocation means this is the first location: the map jumps to zoom 8 and
		// centres without animation. Later locations animate from the current view.
		if(selectedLocation == null) {
			mapView.getController().setZoom(8);

			// Centring is posted so that it runs on the view's thread after this call returns.
			mapView.post(new Runnable() {
				@Override
				public void run() {
					mapView.getController().setCenter(new GeoPoint(location.latitude, location.longitude));
				}
			});
		} else {
			mapView.getController().animateTo(new GeoPoint(location.latitude, location.longitude));
		}
		// This is assigned after the branch above because the branch reads the previous value.
		selectedLocation = location;
		locationOverlay.setLocation(location.latitude, location.longitude);

		ViewCompat.postInvalidateOnAnimation(mapView);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A location restored in onCreate is handed back through the base class's
		// postSelectedLocation.
		if (selectedLocation != null) {
			postSelectedLocation(selectedLocation);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The restored selectedLocation and layerName are later read in onViewCreated and onActivityCreated.
		SatelliteFragmentState.restoreState(this, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_sun, container, false);
		return root;
	}
}
