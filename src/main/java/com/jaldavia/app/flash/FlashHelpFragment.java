/*
 * Shows the flash help layout and sizes its image to the screen width.
 */
package com.jaldavia.app.flash;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.ui.BaseFragment;

/**
 * Information on the flash overlay.
 */
public class FlashHelpFragment extends BaseFragment {

	@InjectView(R.id.image) View mImage;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds mImage before it is resized below.
		ButterKnife.inject(this, view);
		// Image height follows the screen width at a fixed aspect ratio
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float imageAspectRatio = 0.35752212389380530973f;
		// For example, a screen 1080 px wide gives a height of (int)(1080 * 0.3575) = 386 px.
		mImage.getLayoutParams().height = (int) (metrics.widthPixels * imageAspectRatio);
		// The changed height in the layout params takes effect only after a new layout pass.
		mImage.requestLayout();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with the activity's inflater instead of the one passed in; attachToRoot is
		// false because the fragment manager adds the view.
		return getActivity().getLayoutInflater().inflate(R.layout.fragment_flash_help,
				container, false);
	}
	
}
