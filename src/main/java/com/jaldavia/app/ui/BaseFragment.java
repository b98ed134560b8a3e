/*
 * Forwards destroy, resume and pause to Ads with adData, each after the superclass call; adData
 * stays an empty array unless a subclass assigns one.
 */
package com.jaldavia.app.ui;

import androidx.fragment.app.Fragment;

import com.jaldavia.app.ads.Ads;

public class BaseFragment extends Fragment {

    protected byte[] adData = {};

    @Override
    public void onDestroy() {
        super.onDestroy();
        Ads.destroyAds(adData);
    }

    @Override
    public void onResume() {
        super.onResume();
        Ads.resumeAds(adData);
    }

    @Override
    public void onPause() {
        super.onPause();
        Ads.pauseAds(adData);
    }

}
