/*
 * Renders a loaded native ad into container through Ads.populateNativeAd, then notifies the
 * optional delegate. container must be set before the ad arrives, and the delegate hears only of
 * loads.
 */
package com.jaldavia.app.ads;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

final class NativeAdLoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    ViewGroup container;
    AdListener listener;

    NativeAdLoadedListener() {
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        Ads.populateNativeAd(this.container, unifiedNativeAd);
        AdListener delegate = this.listener;
        if (delegate != null) {
            delegate.onAdLoaded();
        }
    }
}
