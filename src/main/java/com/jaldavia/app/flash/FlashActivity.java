/*
 * Hosts FlashFragment for a location passed as the "location" extra, and opens the help screen
 * when the fragment asks for it through its contract.
 */
package com.jaldavia.app.flash;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.location.JaldaViaLocation;

public class FlashActivity extends BaseActivity implements FlashFragment.FlashFragmentContract {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		JaldaViaLocation location = getIntent().getParcelableExtra("location");
		// Without a location there is nothing to show, so the activity closes before setting any
		// layout.
		if (location == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.single_fragment);
		FragmentTransaction transaction = null;
		// On recreation the fragment manager restores the existing fragment, so adding it only on
		// first creation avoids a second copy.
		if (savedInstanceState == null) {
			// Shows the selector when the extra is absent.
			boolean showLocationSelector = getIntent().getBooleanExtra("show_selector", true);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment,
				new FlashFragmentBuilder()
				.setSelectedLocation(location)
				.setShowLocationSelector(showLocationSelector)
				.build());
			transaction.commit();
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	/**
	 * Called by FlashFragment from its help menu item.
	 */
	@Override
	public void openHelp() {
		startActivity(new Intent(this, FlashHelpActivity.class));
	}
	
}
