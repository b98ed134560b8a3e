/*
 * Shows one tutorial page made of an image and a text resource whose ids come from the fragment
 * arguments. onCreate copies those arguments into fields, onCreateView inflates the bound layout,
 * and onViewCreated pushes both ids into it, so the fragment has to be created through
 * IntroImageFragmentBuilder.
 */
package com.jaldavia.app.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.jaldavia.app.R;
import com.jaldavia.app.databinding.FragmentTutorialImageBinding;

public class IntroImageFragment extends Fragment {

    /**
     * Package-private so IntroImageFragmentBuilder.applyArguments can assign them; both hold
     * resource ids.
     */
    int imageRes;
    int textRes;

    private FragmentTutorialImageBinding binding;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_tutorial_image, container, false);
        return binding.getRoot();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalStateException when the arguments or either key are missing, before any
        // view is created.
        IntroImageFragmentBuilder.applyArguments(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.imageView.setImageResource(imageRes);
        binding.setTextResource(textRes);
    }
}
