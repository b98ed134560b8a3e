/*
 * Picks the app's region and then restarts the app. onCreate asks for fine location and also shows
 * a tappable country list. With permission and the network provider enabled, device locations are
 * resolved to a country through LocationByLatLonSearchRequest, with a 5-second fallback to the
 * device language. Otherwise the device language is used at once. Every path ends in
 * saveRegionAndRestart, which stores the value under pref_key_region, finishes this activity and
 * starts the app's launch activity.
 */
package com.jaldavia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greysonparrelli.permiso.PermisoActivity;
import com.jaldavia.app.api.LocationByLatLonSearchRequest;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import nl.elteren.PermissionsKt;

public class RegionCheckerActivity extends PermisoActivity {
	@InjectView(R.id.view_flipper)
	ViewFlipper viewFlipper;
	@InjectView(R.id.country_picker)
	RecyclerView countryPicker;
	@InjectView(R.id.busy_spinner)
	ProgressBar busySpinner;

	/**
	 * Created with the activity on the main thread, so the fallback runs there.
	 */
	Handler handler = new Handler();
	/**
	 * Null until loadRegionFromLocation posts it; onResume re-posts it only when it is set.
	 */
	Runnable fallback;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region_checker);
		ButterKnife.inject(this);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		final String[] permissions;
		if (Build.VERSION.SDK_INT >= 29) {
			permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
		} else {
			permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
		}
		// The result callback captures locationManager from this method and hands it the granted
		// flag.
		PermissionsKt.requestPermissions(this, permissions, (granted) -> onPermissionResult(locationManager, granted), null, null, null);

		// Names and codes are read by the same adapter position, so entry i of one list belongs
		// with entry i of the other.
		final Pair<List<String>, List<String>> p = LocationUtil.getCountries();
		final List<String> countryNames = p.first;
		final List<String> countryCodes = p.second;

		countryPicker.setLayoutManager(new LinearLayoutManager(this));
		countryPicker.setAdapter(new RecyclerView.Adapter<CountryPickerViewHolder>() {
			@Override
			public void onBindViewHolder(@NonNull CountryPickerViewHolder holder, int position) {
				holder.name.setText(countryNames.get(position));
			}

			@NonNull
			@Override
			public CountryPickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				TextView dummyView = new TextView(RegionCheckerActivity.this);
				dummyView.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
				final CountryPickerViewHolder holder = new CountryPickerViewHolder(getLayoutInflater().inflate(R.layout.country_picker_item, parent, false));

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the position at click time, so the row's current place in the list
						// is used.
						int position = holder.getAdapterPosition();
						final String countryName = countryNames.get(position);
						final String countryCode = countryCodes.get(position);
						final AlertDialog.Builder builder = new AlertDialog.Builder(RegionCheckerActivity.this);
						builder.setTitle(countryName);
						builder.setMessage(R.string.are_you_sure);
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String key = getString(R.string.pref_key_region);
								PreferenceManager.getDefaultSharedPreferences(RegionCheckerActivity.this)
										.edit()
										.putString(key, countryCode)
										.apply();
								// Stores the chosen code again under the same key, then restarts.
								saveRegionAndRestart(countryCode);
							}
						});
						builder.show();
					}
				});
				return holder;
			}

			@Override
			public int getItemCount() {
				return countryNames.size();
			}
		});
	}

	private void loadRegionFromLocation() {
		// Kept in fallback so that onResume can post it again after a pause.
		handler.postDelayed(fallback = new Runnable() {
			@Override
			public void run() {
				useDeviceLanguage();
			}
		}, 5 * DateUtils.SECOND_IN_MILLIS);

		new LocationLiveData(this)
				.observe(this, new Observer<Location>() {
					@Override
					public void onChanged(@Nullable Location location) {
						// Null locations are skipped while the observer waits for the next value.
						if (location == null) {
							return;
						}
						LocationByLatLonSearchRequest request = new LocationByLatLonSearchRequest(location, new Response.Listener<JaldaViaLocation>() {

							@Override
							public void onResponse(JaldaViaLocation location) {
								// A null result or an error stores nothing, so the pending
								// fallback still applies.
								if (location != null) {
									saveRegionAndRestart(location.countryCode);
								}
							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// do nothing
							}

						});
						request.setMinTtl(2 * DateUtils.HOUR_IN_MILLIS);
						// Here this is the anonymous Observer, not the activity.
						request.setTag(this);
						GlobalRequestQueue.getInstance().add(request);
					}
				});
	}

	private Unit onPermissionResult(LocationManager locationManager, Boolean granted) {
		// If permission is denied or the network provider is off, the device language is used
		// immediately, without waiting.
		if (granted && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			loadRegionFromLocation();
		} else {
			useDeviceLanguage();
		}
		return null;
	}

	private void saveRegionAndRestart(String region) {
		// The first answer wins: a later fix, lookup or fallback neither stores nor restarts.
		if (isFinishing()) {
			return;
		}
		String key = getString(R.string.pref_key_region);
		PreferenceManager.getDefaultSharedPreferences(RegionCheckerActivity.this)
				.edit()
				.putString(key, region)
				.apply();
		finish();
		// Relaunches the app through its launch intent once the region is saved.
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}

	protected void useDeviceLanguage() {
		// Stores the language code as the region, e.g. "de" for a German default locale.
		saveRegionAndRestart(Locale.getDefault().getLanguage());
	}

	@Override
	protected void onPause() {
		// Drops the pending fallback; onResume posts it again with a new 5-second wait.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// removeCallbacks comes first so that only one copy of the fallback stays queued.
		if (fallback != null) {
			handler.removeCallbacks(fallback);
			handler.postDelayed(fallback, 5 * DateUtils.SECOND_IN_MILLIS);
		}
	}

	/**
	 * Row holder for the country list; ButterKnife fills name from the inflated row.
	 */
	class CountryPickerViewHolder extends RecyclerView.ViewHolder {

		@InjectView(R.id.name)
		TextView name;

		public CountryPickerViewHolder(View itemView) {
			super(itemView);
			ButterKnife.inject(this, itemView);
		}
	}

}
