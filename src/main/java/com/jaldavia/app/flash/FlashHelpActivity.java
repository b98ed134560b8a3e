/*
 * Shows FlashHelpFragment in a single-fragment layout, with an up button that closes the activity.
 */
package com.jaldavia.app.flash;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;

public class FlashHelpActivity extends BaseActivity {

	@Override
	public boolean onSupportNavigateUp() {
		// Finishing returns to the activity that opened the help screen.
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_fragment);
		FragmentTransaction transaction = null;
		// The fragment is added only on first creation; a recreated activity keeps its restored
		// fragment.
		if (savedInstanceState == null) {
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment, new FlashHelpFragment());
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
}
