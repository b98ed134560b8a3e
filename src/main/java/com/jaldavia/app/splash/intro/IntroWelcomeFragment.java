/*
 * Shows a static welcome page: the fragment inflates fragment_tutorial_welcome through data
 * binding without attaching it to the container, returns the binding's root view, and keeps no
 * state of its own.
 */
package com.jaldavia.app.splash.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.jaldavia.app.R;

public class IntroWelcomeFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return DataBindingUtil.inflate(inflater, R.layout.fragment_tutorial_welcome, container, false).getRoot();
	}
}
