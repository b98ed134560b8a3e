/*
 * Extends the base splash map fragment with a settings button and a row of optional controls,
 * using the fragment_splash_pro layout. Once the view exists, the settings button logs a screen
 * view and opens the menu screen. Once the activity exists, each child of the optional controls
 * container gets the shared click listener.
 */
package com.jaldavia.app.splash.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.analytics.Analytics;
import com.jaldavia.app.menu.MenuActivity;

public class SplashMapFragment extends com.jaldavia.app.splash.SplashMapFragment {

	@InjectView(R.id.settings)
	ImageButton mSettings;

	public SplashMapFragment() {
		super(R.layout.fragment_splash_pro);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				// getActivity returns null while the fragment is detached, so a tap in that state
				// does nothing instead of failing while building the Intent.
				if(activity != null) {
					Analytics.INSTANCE.trackScreen(activity, "settings");
					startActivity(new Intent(activity, MenuActivity.class));
				}
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LinearLayout controlsContainer = (LinearLayout) ButterKnife.findById(getView(), R.id.optional_controls);

		// optional_controls may be absent from the inflated layout; in that case no child
		// listeners are set.
		if (controlsContainer != null) {
			for (int i = 0; i < controlsContainer.getChildCount(); i++) {
				controlsContainer.getChildAt(i).setOnClickListener(clickListener);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	private View.OnClickListener clickListener;
}
