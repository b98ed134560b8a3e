package com.jaldavia.app.ads;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MuteThisAdListener;
import com.google.android.gms.ads.MuteThisAdReason;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.localweather.LocalWeatherFragment;
import com.jaldavia.app.localweather.LocationDetailActivity;
import com.jaldavia.app.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billinghost.PlayBillingHost;

/**
 * Banners in a screen, built by Ads with the place, region and consent targeting, on the
 * served play-services-ads. Without Play services its loads end in onAdFailedToLoad after the
 * SDK's timeout; the recorder keeps each request and what the screen did to each banner. Native ad
 * loaders' requests and listeners are kept too, so a test can hand the menu a filled ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsTest.Recorder.class, AdsTest.NativeRecorder.class, AdsTest.LoaderRecorder.class},
        instrumentedPackages = "com.google.android.gms.ads.doubleclick")
public class AdsTest extends WithStubServer {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayBillingHost store;

    @Before
    public void unpaidBehindTheLicenceCheck() throws Exception {
        store = unpaidInTheNetherlands(app);
        Recorder.requests.clear();
        Recorder.views.clear();
        Recorder.calls.clear();
        NativeRecorder.listeners.clear();
        LoaderRecorder.requests.clear();
    }

    /** Behind the licence check, region NL, and the billing stand-in found to answer unpaid. */
    public static PlayBillingHost unpaidInTheNetherlands(Application app) throws InterruptedException {
        behindTheLicenceCheck(app)
                .putString(app.getString(R.string.pref_key_region), "NL").commit();
        PlayBillingHost store = PlayBillingHost.install(app);
        Boolean[] adFree = {null};
        InAppBillingUtil.instance.hasSubscription(app).subscribe(b -> adFree[0] = b);
        waitFor(() -> adFree[0] != null);
        assertEquals(Boolean.FALSE, adFree[0]);
        return store;
    }

    @After
    public void adFreeUntilKnown() throws Exception {
        InAppBillingUtil.billingAvailable.onNext(Boolean.TRUE);
    }

    @Test
    public void detailScreenBannersCarryTheTargetingAndFollowTheFragment() throws Exception {
        ActivityController<LocationDetailActivity> screen = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app, LocationDetailActivity.class).putExtra("geo_id", "2102").putExtra("name", "Rotterdam").putExtra("country_code", "nl")).setup();
        LocalWeatherFragment fragment = (LocalWeatherFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
        waitFor(() -> fragment.getListAdapter() != null);
        ListView list = fragment.getListView();
        List<PublisherAdView> banners = new ArrayList<>();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, banners)) rows.add(row);
        }
        // ATF at the top, BTF among the days; each hidden until it has an ad.
        assertEquals(2, banners.size());
        assertEquals(app.getString(R.string.zone_atf), banners.get(0).getAdUnitId());
        assertEquals(app.getString(R.string.zone_btf), banners.get(1).getAdUnitId());
        assertArrayEquals(Ads.bannerSizes, banners.get(0).getAdSizes());
        assertEquals(View.GONE, banners.get(0).getVisibility());
        assertEquals(View.GONE, rows.get(1).getVisibility());

        Bundle extras = Recorder.requests.get(0).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("Rotterdam", extras.getString("city"));
        assertEquals("2102", extras.getString("geoid"));
        assertEquals("WEERPLAZA_WERELDWEER", extras.getString("zone"));
        assertEquals("weerplaza.nl", extras.getString("url"));
        assertEquals("weerplaza.nl", extras.getString("site"));
        assertEquals("No", extras.getString("PersonalizedAds"));
        assertTrue(extras.containsKey("TCFconsent"));

        // A fill (the ad server's answer) shows the full-day banner with the row's padding.
        banners.get(1).getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, banners.get(1).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).getVisibility());
        assertTrue(((View) banners.get(1).getParent()).getPaddingTop() > 0);

        Recorder.calls.clear();
        screen.pause();
        assertTrue(Recorder.calls.toString(), Recorder.calls.contains("pause " + banners.get(0).hashCode()));
        screen.resume();
        assertTrue(Recorder.calls.contains("resume " + banners.get(1).hashCode()));
        screen.pause().stop().destroy();
        assertTrue(Recorder.calls.contains("destroy " + banners.get(0).hashCode()));
    }

    // Mediation custom events, named by class in the ad server's setup: the label becomes the ad
    // unit of a PublisherAdView of the asked size, whose outcome goes to the mediation listener.
    @Test
    public void customEventsHandOnToAPublisherAdView() {
        for (CustomEventBanner adapter : new CustomEventBanner[]{new DFPAdapter(), new ApxAdapter()}) {
            List<String> told = new ArrayList<>();
            CustomEventBannerListener listener = (CustomEventBannerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{CustomEventBannerListener.class}, (proxy, method, args) -> told.add(method.getName() + Arrays.toString(args)));
            adapter.requestBannerAd(app, listener, "/6499/example/mediated", AdSize.LARGE_BANNER, null, null);
            PublisherAdView view = Recorder.views.get(Recorder.views.size() - 1);
            assertEquals("/6499/example/mediated", view.getAdUnitId());
            assertEquals(AdSize.LARGE_BANNER, view.getAdSize());
            assertEquals((int) (100 * app.getResources().getDisplayMetrics().density), view.getLayoutParams().height);

            view.getAdListener().onAdFailedToLoad(3);
            view.getAdListener().onAdLoaded();
            assertEquals(Arrays.asList("onAdFailedToLoad[3]", "onAdLoaded[" + view + "]"), told);
            adapter.onDestroy();
            assertTrue(Recorder.calls.contains("destroy " + view.hashCode()));
        }
    }

    // The menu's native ad card, for the unpaid only; the test answers as the ad server would.
    @Test
    public void menuShowsANativeAdCardUnlessSubscribed() throws Exception {
        Intent menuIntent = com.jaldavia.app.menu.MenuTest.menuFromTheLauncher(app);

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        waitFor(() -> !LoaderRecorder.requests.isEmpty());
        assertEquals("en", LoaderRecorder.requests.get(0).getCustomTargeting().getString("language"));
        ViewGroup layout = menu.findViewById(R.id.menu_layout);
        int items = layout.getChildCount();
        NativeRecorder.listeners.get(0).onUnifiedNativeAdLoaded(new Fill());
        assertEquals(items + 1, layout.getChildCount());
        View card = layout.getChildAt(items);
        assertEquals("Rain gear", ((TextView) card.findViewById(R.id.headline)).getText().toString());
        assertEquals("Dry all week", ((TextView) card.findViewById(R.id.body)).getText().toString());
        assertEquals("Shop", ((TextView) card.findViewById(R.id.action)).getText().toString());

        store.grantPurchase("ads.subscription.year");
        Robolectric.buildActivity(MenuActivity.class, menuIntent).setup();
        waitFor(() -> Boolean.TRUE.equals(InAppBillingUtil.instance.isAdFree()));
        assertEquals(Boolean.TRUE, InAppBillingUtil.instance.isAdFree());
        assertEquals(1, LoaderRecorder.requests.size());
    }

    private static boolean find(View v, List<PublisherAdView> into) {
        if (v instanceof PublisherAdView) {
            into.add((PublisherAdView) v);
            return true;
        }
        boolean found = false;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found |= find(((ViewGroup) v).getChildAt(i), into);
        }
        return found;
    }

    /** Keeps the requests banners load and their pause/resume/destroy, and lets the library run them. */
    @Implements(PublisherAdView.class)
    public static class Recorder extends ShadowViewGroup {
        public static final List<PublisherAdRequest> requests = new ArrayList<>();
        static final List<PublisherAdView> views = new ArrayList<>();
        static final List<String> calls = new ArrayList<>();
        @RealObject
        PublisherAdView real;

        @Implementation
        protected void loadAd(PublisherAdRequest request) {
            requests.add(request);
            views.add(real);
            reflector(Real.class, real).loadAd(request);
        }

        @Implementation
        protected void pause() {
            calls.add("pause " + real.hashCode());
            reflector(Real.class, real).pause();
        }

        @Implementation
        protected void resume() {
            calls.add("resume " + real.hashCode());
            reflector(Real.class, real).resume();
        }

        @Implementation
        protected void destroy() {
            calls.add("destroy " + real.hashCode());
            reflector(Real.class, real).destroy();
        }

        @ForType(PublisherAdView.class)
        interface Real {
            @Direct
            void loadAd(PublisherAdRequest request);

            @Direct
            void pause();

            @Direct
            void resume();

            @Direct
            void destroy();
        }
    }

    /** Keeps the native ad listener each loader is built with. */
    @Implements(AdLoader.Builder.class)
    public static class NativeRecorder {
        static final List<UnifiedNativeAd.OnUnifiedNativeAdLoadedListener> listeners = new ArrayList<>();
        @RealObject
        AdLoader.Builder real;

        @Implementation
        protected AdLoader.Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            listeners.add(listener);
            return reflector(Real.class, real).forUnifiedNativeAd(listener);
        }

        @ForType(AdLoader.Builder.class)
        interface Real {
            @Direct
            AdLoader.Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener);
        }
    }

    /** Keeps the requests native ad loaders send. */
    @Implements(AdLoader.class)
    public static class LoaderRecorder {
        static final List<PublisherAdRequest> requests = new ArrayList<>();
        @RealObject
        AdLoader real;

        @Implementation
        protected void loadAd(PublisherAdRequest request) {
            requests.add(request);
            reflector(Real.class, real).loadAd(request);
        }

        @ForType(AdLoader.class)
        interface Real {
            @Direct
            void loadAd(PublisherAdRequest request);
        }
    }

    /** A native ad as the ad server fills one: headline, body and call to action. */
    static class Fill extends UnifiedNativeAd {
        @Override public String getHeadline() { return "Rain gear"; }
        @Override public String getBody() { return "Dry all week"; }
        @Override public String getCallToAction() { return "Shop"; }
        @Override public List<NativeAd.Image> getImages() { return new ArrayList<>(); }
        @Override public NativeAd.Image getIcon() { return null; }
        @Override public String getAdvertiser() { return null; }
        @Override public Double getStarRating() { return null; }
        @Override public String getStore() { return null; }
        @Override public String getPrice() { return null; }
        @Override public VideoController getVideoController() { return null; }
        @Override public NativeAd.AdChoicesInfo getAdChoicesInfo() { return null; }
        @Override public String getMediationAdapterClassName() { return null; }
        @Override public boolean isCustomMuteThisAdEnabled() { return false; }
        @Override public List<MuteThisAdReason> getMuteThisAdReasons() { return new ArrayList<>(); }
        @Override public void muteThisAd(MuteThisAdReason reason) { }
        @Override public void setMuteThisAdListener(MuteThisAdListener listener) { }
        @Override public Bundle getExtras() { return new Bundle(); }
        @Override public void destroy() { }
        @Override public void setUnconfirmedClickListener(UnconfirmedClickListener listener) { }
        @Override public void cancelUnconfirmedClick() { }
        @Override public void enableCustomClickGesture() { }
        @Override public boolean isCustomClickGestureEnabled() { return false; }
        @Override public void recordCustomClickGesture() { }
        @Override public void performClick(Bundle bundle) { }
        @Override public boolean recordImpression(Bundle bundle) { return false; }
        @Override public void reportTouchEvent(Bundle bundle) { }
        @Override public MediaContent getMediaContent() { return null; }
        // What UnifiedNativeAdView.setNativeAd hands the SDK's view delegate; not the SDK's own ad, so it is left alone.
        @Override protected Object zzjo() { return ObjectWrapper.wrap(this); }
        @Override public Object zzjt() { return null; }
        @Override public ResponseInfo getResponseInfo() { return null; }
        @Override public void setOnPaidEventListener(OnPaidEventListener listener) { }
    }
}
