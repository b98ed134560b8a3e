/*
 * Inflates the help layout and, once the view exists, resizes its image so that the image's height
 * follows the screen width.
 */
package com.jaldavia.app.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.R;
import com.jaldavia.app.ui.BaseFragment;

public class SplashHelpFragment extends BaseFragment {
    @InjectView(R.id.image)
    View mImage;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds mImage from the inflated view; this must run before the image is resized below.
        ButterKnife.inject(this, view);

        // Keep the help image at a fixed aspect ratio relative to the screen width
        int width = getResources().getDisplayMetrics().widthPixels;
        // Height is the width times a fixed factor, so a 1080-pixel-wide screen gives (int) 386.12
        // = 386 pixels.
        mImage.getLayoutParams().height = (int) (width * 0.35752213f);
        mImage.requestLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_splash_help, container, false);
    }
}
