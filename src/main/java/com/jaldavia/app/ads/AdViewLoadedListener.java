/*
 * Places a banner delivered by a publisher ad loader. It pads the waiting container and tells the
 * optional delegate first. Then it inserts the view and records it in the weak list swept by
 * Ads.pauseAds, resumeAds and destroyAds. It tags the view and the container so tag-filtered
 * sweeps and container lookups find it. The caller must fill the fields before the callback fires.
 */
package com.jaldavia.app.ads;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener;
import com.jaldavia.app.R;

import java.lang.ref.WeakReference;

final class AdViewLoadedListener implements OnPublisherAdViewLoadedListener {
    Rect padding;
    ViewGroup container;
    Object tag;
    AdListener listener;

    AdViewLoadedListener() {
    }

    @Override
    public void onPublisherAdViewLoaded(PublisherAdView adView) {
        // A null padding gives top padding only, equal to Ads.defaultPaddingPx, which stays 0
        // until Ads.createAdView has run once.
        if (this.padding == null) {
            this.container.setPadding(0, Ads.defaultPaddingPx, 0, 0);
        } else {
            this.container.setPadding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
        }
        AdListener delegate = this.listener;
        if (delegate != null) {
            delegate.onAdLoaded();
        }
        this.container.addView(adView);
        Ads.adViews.add(new WeakReference(adView));
        adView.setTag(R.id.adview_tag, this.tag);
        this.container.setTag(R.id.adview, adView);
        this.container.setVisibility(View.VISIBLE);
    }
}
