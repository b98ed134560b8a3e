package com.jaldavia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jaldavia.app.ads.AdsTest;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.localweather.LocalWeatherFragment;
import com.jaldavia.app.localweather.LocationDetailActivity;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.BusKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;

/**
 * The in-app web pages the detail screen's warning and meteorologist rows open, fed by the
 * replacement server. Robolectric's WebView runs no script, so the tests play the page's side of
 * the bridge (wpAppBanner) from the page the app was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.Recorder.class, instrumentedPackages = "com.google.android.gms.ads.doubleclick")
public class WebPagesTest extends WithStubServer {

    private final Application app = RuntimeEnvironment.getApplication();
    private NativeAdsWebView web;
    private ShadowWebView shadow;

    @Before
    public void unpaidBehindTheLicenceCheck() throws Exception {
        AdsTest.unpaidInTheNetherlands(app);
    }

    @After
    public void adFreeUntilKnown() {
        InAppBillingUtil.billingAvailable.onNext(Boolean.TRUE);
    }

    @Test
    public void warningPageGetsABannerInEachSlot() throws Exception {
        NativeAdsWebViewActivity activity = openFromDetailRow(R.id.warning);
        String url = "https://webapp.weather-app.example/waarschuwing/?geoid=2102";
        assertEquals(url, shadow.getLastLoadedUrl());
        String page = page(url);
        assertTrue(page.contains("<h1>Waarschuwingen Rotterdam</h1>"));

        // Page loaded: 2 s later the app asks the page for its slots.
        shadow.getWebViewClient().onPageFinished(web, url);
        idle(2000);
        assertEquals("javascript:adsInterface.onReceiveAdsInfo(JSON.stringify(wpAppBanner.android()));", shadow.getLastEvaluatedJavascript());
        StringBuilder slots = new StringBuilder();
        Matcher m = Pattern.compile("class=\"wpAppBanner\" id=\"([^\"]+)\" data-banner-id=\"([^\"]+)\"").matcher(page);
        while (m.find()) slots.append(slots.length() == 0 ? "" : ",").append("{\"bannerId\":\"").append(m.group(2)).append("\",\"divId\":\"").append(m.group(1)).append("\"}");
        bridge("onReceiveAdsInfo", "{\"banners\":[" + slots + "]}");
        idle(0);
        assertEquals("javascript:adsInterface.onOffsetReceived(wpAppBanner.getPosition('wp-banner-1'));", shadow.getLastEvaluatedJavascript());
        bridge("onOffsetReceived", "120");
        idle(0);

        assertEquals(1, web.getChildCount());
        PublisherAdView banner = (PublisherAdView) ((ViewGroup) web.getChildAt(0)).getChildAt(0);
        assertEquals("/6499/example/banner", banner.getAdUnitId());
        assertEquals(View.INVISIBLE, web.getChildAt(0).getVisibility());
        assertEquals(url, AdsTest.Recorder.requests.get(AdsTest.Recorder.requests.size() - 1).getContentUrl());

        // A fill: laid over the slot, the page makes room, then the next slot's position is asked.
        banner.getAdListener().onAdLoaded();
        settle(() -> shadow.getLastEvaluatedJavascript().startsWith("javascript:wpAppBanner.setHeight('wp-banner-1'"));
        assertEquals(120 * app.getResources().getDisplayMetrics().density, web.getChildAt(0).getY(), 0.5f);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        settle(() -> shadow.getLastEvaluatedJavascript().contains("getPosition('wp-banner-2')"));
        assertEquals(View.VISIBLE, web.getChildAt(0).getVisibility());
        assertEquals("javascript:adsInterface.onOffsetReceived(wpAppBanner.getPosition('wp-banner-2'));", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void forecastPageLinksOpenTheAppsScreens() throws Exception {
        NativeAdsWebViewActivity activity = openFromDetailRow(R.id.heading);
        assertEquals("https://webapp.weather-app.example/weerbericht/", shadow.getLastLoadedUrl());
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page(shadow.getLastLoadedUrl()));
        while (m.find()) links.add(m.group(1));

        // wereldweer/.../{geoId}: the detail screen of that place.
        assertTrue(click(links.get(0)));
        Intent detail = started();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2101", detail.getStringExtra("geo_id"));
        assertEquals("Amsterdam", detail.getStringExtra("name"));

        // regenradar[/{continent}[/{country}]]: the radar at the region, one zoom level out.
        List<JaldaViaLocation> shown = new ArrayList<>();
        Subscription bus = BusKt.getSplashLocationPublisher().subscribe(shown::add);
        try {
            for (String region : new String[]{"regenradar/europa/belgie", "regenradar/europa", "regenradar"}) {
                int before = shown.size();
                assertTrue(click(link(links, region)));
                waitFor(() -> shown.size() > before);
            }
        } finally {
            bus.unsubscribe();
        }
        assertEquals(3, shown.size());
        assertEquals("België", shown.get(0).name);
        assertEquals(6.5f, shown.get(0).zoomLevel, 0.01f);
        assertTrue(shown.get(0).isCountryOrContinent);
        assertNotNull(shown.get(0).id); // the place nearest the country's centre
        assertEquals("Europa", shown.get(1).name);
        assertEquals("Nederland", shown.get(2).name);
        assertTrue(activity.isFinishing());

        // Other hosts: a custom tab.
        assertTrue(click(link(links, "meteoalarm.example/")));
        Intent tab = started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://www.meteoalarm.example/"), tab.getData());
    }

    @Test
    public void pullToRefreshBackAndFileChooser() throws Exception {
        NativeAdsWebViewActivity activity = openFromDetailRow(R.id.warning);
        int reloads = shadow.getReloadInvocations();
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_layout))).onRefresh();
        assertEquals(reloads + 1, shadow.getReloadInvocations());

        shadow.setCanGoBack(true);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());

        Uri[][] picked = {null};
        assertTrue(shadow.getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, (WebChromeClient.FileChooserParams) null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    // ---------------------------------------------------------------- helpers

    /** The detail screen of Rotterdam; a tap on the row holding the view with this id opens the web page. */
    private NativeAdsWebViewActivity openFromDetailRow(int id) throws Exception {
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app, LocationDetailActivity.class).putExtra("geo_id", "2102").putExtra("name", "Rotterdam").putExtra("country_code", "nl")).setup().get();
        LocalWeatherFragment fragment = (LocalWeatherFragment) detail.getSupportFragmentManager().findFragmentById(R.id.fragment);
        waitFor(() -> fragment.getListAdapter() != null);
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null) {
                assertTrue(row.performClick());
                break;
            }
        }
        NativeAdsWebViewActivity activity = Robolectric.buildActivity(NativeAdsWebViewActivity.class, started()).setup().get();
        web = activity.findViewById(R.id.web_view);
        shadow = shadowOf(web);
        return activity;
    }

    /** The page as the web view gets it: through its client, from the replacement server. */
    private String page(String url) throws Exception {
        WebResourceResponse response = shadow.getWebViewClient().shouldInterceptRequest(web, url);
        assertEquals("text/html", response.getMimeType());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private boolean click(String url) {
        return shadow.getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static String link(List<String> links, String end) {
        for (String l : links) if (l.endsWith(end)) return l;
        throw new AssertionError("no link ending in " + end + " in " + links);
    }

    private Intent started() throws InterruptedException {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull("an activity was started", next[0]);
        return next[0];
    }

    /** Calls the app's bridge as the page's script does (off the main thread in a real WebView). */
    private void bridge(String method, String arg) throws Exception {
        Object bridge = shadow.getJavascriptInterface("adsInterface");
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    /** Runs the main looper on, 100 ms at a time, until the condition holds (at most ten seconds). */
    private static void settle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
