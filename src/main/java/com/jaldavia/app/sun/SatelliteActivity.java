package com.jaldavia.app.sun;

import android.os.Bundle;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.maps.events.SelectedLocationEvent;

import de.greenrobot.event.EventBus;

/**
 * Hosts SatelliteFragment for the place in the "location" extra. The fragment takes its place from
 * the map fragments' sticky SelectedLocationEvent, so the host posts it.
 */
public class SatelliteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		JaldaViaLocation location = getIntent().getParcelableExtra("location");
		if (location == null) {
			finish();
			return;
		}

		setContentView(R.layout.single_fragment);
		if (savedInstanceState == null) {
			EventBus.getDefault().postSticky(new SelectedLocationEvent(location, false));
			getSupportFragmentManager().beginTransaction().add(R.id.fragment, new SatelliteFragment()).commit();
		}
	}
}
