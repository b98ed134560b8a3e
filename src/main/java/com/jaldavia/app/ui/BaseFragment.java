package com.jaldavia.app.ui;

import androidx.fragment.app.Fragment;

import com.jaldavia.app.ads.Ads;

public class BaseFragment extends Fragment {

    /**
     * Starts empty, never null, so the Ads calls below always receive an array.
     */
    protected byte[] adData = {};

    @Override
    public void j1() {
        super.j1();
        Ads.destroy(adData);
    }

    @Override
    public void B1() {
        super.B1();
        Ads.resume(adData);
    }

    @Override
    public void w1() {
        super.w1();
        Ads.pause(adData);
    }

}
