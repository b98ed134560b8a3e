/*
 * Starts loading a new interstitial each time one is closed, so the next show has an ad ready;
 * interstitialAd must be set first.
 */
package com.jaldavia.app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

final class InterstitialReloadListener extends AdListener {
    PublisherInterstitialAd interstitialAd;

    @Override
    public void onAdClosed() {
        // start loading next ad
        Ads.loadInterstitialAd(this.interstitialAd);
    }
}
