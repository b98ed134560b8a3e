/*
 * Serves banners as a mediation custom event. On each request it builds a nested publisher ad view
 * for the unit id passed as label and sizes it in pixels from the requested dp size. It loads that
 * view with a fresh empty request, then reports the view on success, or the error code on failure,
 * to the mediation listener. The view is kept in a field so onDestroy can destroy it. Pause and
 * resume do nothing.
 */
package com.jaldavia.app.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import timber.log.Timber;

public class ApxAdapter implements CustomEventBanner {

    private PublisherAdView adView;

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String label, AdSize adSize, MediationAdRequest request, Bundle extras) {
        this.adView = new PublisherAdView(context);

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                listener.onAdLoaded(adView);
            }
        });
        adView.setAdUnitId(label);

        Timber.d("adsize: %s", adSize.toString());

        // scale the ad size from dp to pixels
        float f = context.getResources().getDisplayMetrics().density;

        // For example, a 320x50 size at density 2.0 gives layout params of 640x100; the int cast
        // drops any fractional pixel.
        adView.setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.getWidth() * f), (int) (adSize.getHeight() * f)));

        adView.setAdSizes(adSize);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        adView.loadAd(adRequest);

    }

}
