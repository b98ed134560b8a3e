/*
 * Builds and manages the app's banner and native ads. createAdRequestWithContentUrl gathers
 * location, zone, region domain, app version, consent flags and optional weather targeting into
 * one extras bundle on a publisher request. createAdView inflates a container, picks sizes and
 * hands off to loadBannerAd, which keeps the banner hidden until it loads. Each banner made here
 * goes into the static weak-reference list adViews. pauseAds, resumeAds and destroyAds walk that
 * list, filtering by the tag object stored on each view. All state is static and shared by every
 * caller.
 */
package com.jaldavia.app.ads;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.jaldavia.app.R;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.util.LocationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import timber.log.Timber;

public class Ads {

    /**
     * Banner sizes requested for most zones.
     */
    public static final AdSize[] bannerSizes = {
            new AdSize(320, 50), // standard banner ad
            new AdSize(320, 100), // large banner
            new AdSize(300, 50), // small version of standard ad
            new AdSize(300, 100) // small version of large banner
    };

    /**
     * Smallest versions of the banner ads.
     */
    public static final AdSize[] compactBannerSizes = {
            new AdSize(320, 50), new AdSize(300, 50)
    };

    /**
     * Larger rectangles plus the SDK's fluid size, whose height follows the served creative;
     * getSizesForZone picks these for units ending in ATFgroot or BTF.
     */
    public static final AdSize[] fluidSizes = {
            new AdSize(320, 240),
            new AdSize(300, 250),
            AdSize.FLUID
    };

    /**
     * Parcels as its ordinal, so reordering or inserting constants changes what already-written
     * parcels decode to; an out-of-range ordinal makes createFromParcel throw
     * ArrayIndexOutOfBoundsException.
     */
    public enum TargetZone implements Parcelable {
        WEERPLAZA_HOME, WEERPLAZA_BUIENRADAR, WEERPLAZA_WERELDWEER, WEERPLAZA_WINTERSPORT, WEERPLAZA_OTHER;

        public static final Parcelable.Creator<TargetZone> CREATOR = new Parcelable.Creator<TargetZone>() {
            @Override
            public TargetZone createFromParcel(Parcel p) {
                return TargetZone.values()[p.readInt()];
            }

            @Override
            public TargetZone[] newArray(int size) {
                return new TargetZone[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Weak references, so being listed here does not keep a view alive; entries whose view was
     * collected are pruned only when one of the three sweeps walks past them. The 100 is an
     * initial capacity, not a limit.
     */
    static List<WeakReference<PublisherAdView>> adViews = new ArrayList<>(100);

    /**
     * Set through setCurrentLocation and, when non-null, passed as the request location on every
     * builder made here.
     */
    private static Location currentLocation;

    /**
     * When non-null, its weather fields are merged into each request's extras bundle.
     */
    private static TargetInfo targetInfo = null;

    /**
     * Top padding in pixels for a loaded banner's container, computed once from 8dp; for example,
     * 24 on a display with density 3.0.
     */
    static int defaultPaddingPx = 0;

    /**
     * Sends the ad server both the raw consent string and the two Yes/No decisions derived from it
     * by the consent helpers.
     */
    private static void addConsentParams(Bundle b) {
        String consentString = GdprConsentHandlingKt.getConsentString();
        // Personalised ads need purposes 1, 3 and 4; purpose 1 without them allows only
        // non-personalised ads.
        boolean hasPersonalizedAds = GdprConsentHandlingKt.hasCombinedConsent();
        boolean hasNonPersonalizedAds = GdprConsentHandlingKt.hasNonPersonalizedAdsConsent();

        Timber.d("Consent status: %s, hasPersonalizedAds: %s, hasNonPersonalizedAds:%s",
                consentString, hasPersonalizedAds, hasNonPersonalizedAds);

        b.putString("TCFconsent", consentString);
        b.putString("PersonalizedAds", hasPersonalizedAds ? "Yes" : "No");
        b.putString("NonpersonalisedAds", hasNonPersonalizedAds ? "Yes" : "No");
    }

    /**
     * Same as createAdRequestWithContentUrl without a content URL.
     */
    public static PublisherAdRequest.Builder createAdRequest(Context context, TargetZone zone, LocationData locationData) {
        return createAdRequestWithContentUrl(context, zone, locationData, null);
    }

    /**
     * Returns the builder unbuilt so callers can add more before build(). The bundle b is handed
     * over twice, wrapped in AdMobExtras and as the AdMobAdapter extras bundle, so both routes
     * carry the same keys.
     */
    public static PublisherAdRequest.Builder createAdRequestWithContentUrl(Context context,
                                                                           TargetZone zone, LocationData locationData, String contentUrl) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        Bundle b = new Bundle();

        // A null argument falls back to the cached location; if that is also null, the city,
        // country and geoid keys are left out entirely.
        if (locationData == null) {
            locationData = LocationUtil.getCachedLocationData();
        }

        if (locationData != null) {
            Timber.d("creating PublisherAdRequest for %s", locationData.geo.name);
            b.putString("city", locationData.geo.name);
            b.putString("country", getCountryName(locationData));
            b.putString("geoid", locationData.geo.geoId);
        }

        if (zone != null) {
            // Sends the constant's name, for example WEERPLAZA_HOME.
            b.putString("zone", zone.toString());
        }
        // Both url and site carry the domain chosen from the region preference.
        String domain = getRegionDomain(context);
        b.putString("url", domain);
        b.putString("site", domain);

        String versionName = "1.5.6";
        b.putString("app_version", versionName);

        addConsentParams(b);

        // Read into a local once so the null check and the use see the same object.
        TargetInfo ti = Ads.targetInfo;
        if (ti != null) {
            ti.addToBundle(b);
        }

        Location loc = Ads.currentLocation;
        if (loc != null) {
            builder.setLocation(loc);
        }

        AdMobExtras extras = new AdMobExtras(b);
        builder.addNetworkExtras(extras);

        if (contentUrl != null) {
            Timber.d("content URL: %s", contentUrl);
            builder.setContentUrl(contentUrl);
        }


        builder.addNetworkExtrasBundle(AdMobAdapter.class, b);

        return builder;
    }

    /**
     * Resolves the ad unit id from a string resource and builds a banner with no listener and the
     * default padding.
     */
    public static View createAdViewForResource(@Nonnull Context context,
                                               PublisherAdRequest adRequest, ViewGroup adSpace, int adZoneResId, Object tag) {
        String adZoneId = context.getString(adZoneResId);
        return createAdView(context, adRequest, adSpace, adZoneId, tag, null, null);
    }

    public static View createAdViewWithListener(@Nonnull Context context,
                                                PublisherAdRequest adRequest, ViewGroup adSpace, String adZoneId, Object tag,
                                                AdListener listener) {
        return createAdView(context, adRequest, adSpace, adZoneId, tag, listener, null);
    }

    /**
     * Returns the inflated container at once, before any ad arrives. The caller must attach it,
     * because adSpace serves only as the inflation parent for layout params and as the source of a
     * size override. A listener is told of a load after the padding is applied.
     */
    public static View createAdView(@Nonnull Context context,
                                    PublisherAdRequest adRequest,
                                    ViewGroup adSpace,
                                    String adZoneId, Object tag, AdListener listener, Rect padding) {
        Timber.d("Creating ad for zone %s", adZoneId);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) layoutInflater.inflate(
                R.layout.dfp_container, adSpace, false);

        // Computed on the first call and cached, since the density-based value is the same for
        // every later container.
        if (defaultPaddingPx == 0) {
            defaultPaddingPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources()
                            .getDisplayMetrics());
        }

        // The ad space may carry its own sizes in its tag
        AdSize[] adSizes = null;
        Object fromTag = adSpace.getTag();
        // A tag of any other type, or no tag, falls back to the sizes chosen from the zone's
        // suffix.
        if (fromTag instanceof AdSize[]) {
            adSizes = (AdSize[]) fromTag;
        }

        if (adSizes == null) {
            adSizes = getSizesForZone(adZoneId);
        }

        loadBannerAd(context, adRequest, adZoneId, tag, adSizes, listener, view, padding);

        return view;
    }

    /**
     * Inflates the native layout, binds headline, body, call-to-action and media views to the ad's
     * assets, registers the ad and appends the layout to adSpace. Native views are not added to
     * adViews, so the pause, resume and destroy sweeps do not reach them.
     */
    public static void populateNativeAd(ViewGroup adSpace, UnifiedNativeAd nativeAd) {
        LayoutInflater inflater = LayoutInflater.from(adSpace.getContext());
        View view = inflater.inflate(R.layout.unified_ad, adSpace, false);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) view
                .findViewById(R.id.adview);

        TextView headline = (TextView) adView.findViewById(R.id.headline);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);

        TextView body = (TextView) adView.findViewById(R.id.body);
        body.setText(nativeAd.getBody());
        adView.setBodyView(body);

        Button callToAction = (Button) adView.findViewById(R.id.action);
        callToAction.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToAction);

        MediaView mv = (MediaView) adView.findViewById(R.id.mediaView);
        adView.setMediaView(mv);

        // Images the media view adds later get adjustViewBounds, so their height follows their
        // aspect ratio within the width they are given.
        mv.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ImageView img = (ImageView) child;
                    img.setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

        adView.setNativeAd(nativeAd);

        adSpace.addView(view);
    }

    /**
     * Chosen by the unit id's suffix: "...BTF" and "...ATFgroot" give fluidSizes; "...ATF" and
     * anything else give bannerSizes. "ATFgroot" does not end in "ATF", so the first check never
     * catches it.
     */
    private static AdSize[] getSizesForZone(String zone) {
        if (zone.endsWith("ATF")) {
            return bannerSizes;
        }
        else if (zone.endsWith("ATFgroot") || zone.endsWith("BTF")) {
            return fluidSizes;
        } else {
            return bannerSizes;
        }

    }

    /**
     * Prefers the localized name in the countries map for countryCode; a null map or a missing
     * entry falls back to geo.country.
     */
    private static String getCountryName(LocationData locationData) {
        if (locationData.geo.countries!=null && locationData.geo.countries.containsKey(locationData.geo.countryCode)){
            return locationData.geo.countries.get(locationData.geo.countryCode);
        }
        return locationData.geo.country;
    }

    /**
     * A missing or unlisted region preference gives "jaldavia.com". The keys are matched exactly
     * as stored, e.g. "UK".
     */
    private static String getRegionDomain(Context context) {
        String countryCode = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_region), "");
        switch (countryCode){
            case "AT": return "wetterplaza.at";
            case "CH": return "wetterplaza.ch";
            case "DE": return "wetterplaza.de";
            case "UK": return "weatherplaza.co.uk";
            case "NL": return "weerplaza.nl";
            case "BE": return "jaldavia.be";
            case "FR": return "jaldavia.fr";
            case "ES": return "jaldavia.es";
            case "IT": return "jaldavia.it";
            default: return "jaldavia.com";
        }
    }

    /**
     * A null tag destroys every live banner in the list; otherwise only those whose adview_tag is
     * the very same object, compared by identity, not equals. Destroyed views stay listed until
     * collected.
     */
    public static void destroyAds(Object tag) {
        for (Iterator<WeakReference<PublisherAdView>> it = adViews.iterator(); it
                .hasNext(); ) {
            WeakReference<PublisherAdView> ref = it.next();
            PublisherAdView adView = ref.get();
            if (adView == null) {
                // Removing through the iterator keeps the walk free of
                // ConcurrentModificationException.
                it.remove();
            } else if (tag == null
                    || adView.getTag(R.id.adview_tag) == tag) {
                adView.destroy();
            }
        }
    }

    /**
     * Pauses live banners using the same tag rule as destroyAds.
     */
    public static void pauseAds(Object tag) {
        for (Iterator<WeakReference<PublisherAdView>> it = adViews.iterator(); it
                .hasNext(); ) {
            WeakReference<PublisherAdView> ref = it.next();
            PublisherAdView adView = ref.get();
            if (adView == null) {
                it.remove();
            } else if (tag == null
                    || adView.getTag(R.id.adview_tag) == tag) {
                adView.pause();
                View placeholder = adView.findViewById(R.id.ad);
            }
        }
    }

    /**
     * Resumes live banners using the same identity-based tag filter as pauseAds.
     */
    public static void resumeAds(Object tag) {
        for (Iterator<WeakReference<PublisherAdView>> it = adViews.iterator(); it
                .hasNext(); ) {
            WeakReference<PublisherAdView> ref = it.next();
            PublisherAdView adView = ref.get();
            if (adView == null) {
                it.remove();
            } else if (tag == null
                    || adView.getTag(R.id.adview_tag) == tag) {
                adView.resume();
            }
        }
    }

    /**
     * Creates the banner, hides it, attaches it to the container and the weak list, then starts
     * the request. The load finishes asynchronously, so the padding and visibility changes happen
     * later in the listener.
     */
    private static void loadBannerAd(Context context,
                                     PublisherAdRequest adRequest, String adZoneId, Object tag,
                                     AdSize[] adSizes, final AdListener listener, final ViewGroup container,
                                     final Rect padding) {
        final PublisherAdView adView;
        adView = new PublisherAdView(context);
        adView.setAdSizes(adSizes);
        adView.setAdUnitId(adZoneId);
        // On success it applies the padding, shows the banner and only then notifies the delegate.
        // A failure calls through, leaving the banner GONE and the container's padding untouched.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (padding == null) {
                    container.setPadding(0, defaultPaddingPx, 0, 0);
                } else {
                    container.setPadding(padding.left, padding.top,
                            padding.right, padding.bottom);
                }
                adView.setVisibility(View.VISIBLE);

                AdListener delegate = listener;
                if (delegate != null) {
                    delegate.onAdLoaded();
                }
            }
        });
        // Hidden until an ad has loaded
        adView.setVisibility(View.GONE);
        container.addView(adView);
        adViews.add(new WeakReference<>(adView));

        adView.loadAd(adRequest);
        adView.setTag(R.id.adview_tag, tag);

        // Lets code holding only the container reach its banner through the adview key.
        container.setTag(R.id.adview, adView);

    }

    /**
     * Loads with an empty request, so interstitials carry none of the targeting extras built by
     * createAdRequest.
     */
    static void loadInterstitialAd(PublisherInterstitialAd interstitialAd) {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Passing null clears it, so later requests go out without a location.
     */
    public static void setCurrentLocation(Location location) {
        currentLocation = location;
    }
}
