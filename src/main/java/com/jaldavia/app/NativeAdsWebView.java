/*
 * A WebView that shows the app's web pages and places native ad views over slots that the page
 * reports through the JavaScript object it gets under the name adsInterface. After each page
 * finishes loading, and only while resumed with billing reported unavailable, it asks the page's
 * wpAppBanner script for a banner list. It then adds one ad at a time: it gets a slot's offset,
 * inserts the ad invisibly, writes the ad's height back into the page, shows it, and moves on to
 * the next slot. Links under the app's web host that match known paths turn into location requests
 * instead of navigation. Other external links open in a Custom Tab.
 */
package com.jaldavia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.gson.Gson;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.api.LocationByLatLonSearchRequest;
import com.jaldavia.app.api.LocationDataRequest;
import com.jaldavia.app.api.latLongForContinentRequest;
import com.jaldavia.app.api.latLongForCountryRequest;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.localweather.LocationDetailActivity;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.LatLongResponse;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * It also listens for the lat/long lookups started by openRadarLocation and for errors from every
 * location request it queues.
 */
public class NativeAdsWebView extends WebView implements Response.Listener<LatLongResponse>, Response.ErrorListener {
    ViewTreeObserver.OnPreDrawListener preDrawListener;
    private NativeAdsWebViewListener listener;
    /**
     * Passed unchanged as the extras of every ad view created here.
     */
    private byte[] adExtras = new byte[0];
    private Ads.TargetZone adTargetZone;
    /**
     * Slots from the page's banner list. bannerIndex is the next slot to fill and is reset to 0
     * each time a new list is accepted.
     */
    Banner[] banners = new Banner[0];
    int bannerIndex = 0;
    /**
     * Starts true, so no ads are requested until onResume has run.
     */
    private boolean paused = true;
    private boolean doOverride = true;
    private boolean externalLinks = false;
    private Subscription billingSubscription;
    /**
     * Each ad that is shown is emitted here, which drives the request for the next slot's offset.
     */
    PublishSubject<View> adLoadedSubject = PublishSubject.create();
    private Fragment hostFragment;
    /**
     * Set while the system file picker is open, so that the onResume that follows does not reload
     * the page.
     */
    private boolean fileChooserOpen = false;

    public NativeAdsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupWebView();
    }

    /**
     * Converts the page offset from dp to pixels with the display density, e.g. 100 dp at density
     * 2.0 gives a top of 200 px. The ad is added hidden, and NativeAdsListener shows it once it
     * loads. Nothing happens once the index is past the end, which is always the case after
     * clearBanners.
     */
    private void addNextBanner(float dimensionDp) {
        Resources resources = getResources();

        if (bannerIndex >= banners.length) return;

        Timber.d("getting banner " + banners[bannerIndex].bannerId);

        NativeAdsListener listener = new NativeAdsListener();
        listener.adView = createAdView(
                NativeAdsWebView.this,
                banners[bannerIndex].bannerId,
                adExtras,
                listener);
        listener.adView.setVisibility(INVISIBLE);

        listener.adTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionDp, resources.getDisplayMetrics());
        listener.divId = banners[bannerIndex].divId;

        this.addView(listener.adView);
        bannerIndex++;
    }

    /**
     * An empty array stops pending offset callbacks from adding ads, and removeAllViews detaches
     * loaded ads so showAd skips them. bannerIndex is left as it is.
     */
    private void clearBanners() {
        Timber.d("clear banners");

        banners = new Banner[0];

        removeAllViews();
    }

    /**
     * The ad request carries the target zone and the current page URL as its content URL.
     */
    private View createAdView(ViewGroup parent, String bannerId, Object extras, NativeAdsListener listener) {
        return Ads.createAdViewWithListener(getContext(), Ads.createAdRequestWithContentUrl(
                getContext(),
                adTargetZone,
                null,
                getUrl()).build(), parent, bannerId, extras, listener);
    }

    private void setupWebView() {
        // request the position of the next banner after an ad was shown
        adLoadedSubject
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View view) {
                        Timber.d("loading next ad");

                        // addNextBanner has already advanced the index, so after slot 0 is shown i
                        // is 1 and the next slot is requested. If the list was cleared meanwhile,
                        // the length check stops the chain.
                        int i = bannerIndex;

                        if (i < banners.length) {
                            final String divId = banners[i].divId;

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // The page returns the slot position by calling
                                    // onOffsetReceived on the same interface.
                                    runJavascript(String.format("javascript:%s.onOffsetReceived(wpAppBanner.getPosition('%s'));", "adsInterface", divId));
                                }
                            });
                        }
                    }
                });

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        // The name must match the object name used in every injected script.
        addJavascriptInterface(new BannerInterface(), "adsInterface");

        setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Returns a blank 50x50 bitmap as the video poster.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @RequiresApi
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                fileChooserOpen = true;
                fileChooserCallback = filePathCallback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

                // hostFragment is set only when the listener is a Fragment. The result must come
                // back through onFileChooserResult with request code 1001.
                hostFragment.startActivityForResult(Intent.createChooser(i, ""), 1001);

                return true;
            }
        });

        setWebViewClient(new WebViewClient() {
            private long lastRequestTime = 0;
            private String lastUrl = null;

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);

                if (listener != null)
                    listener.onPageTitle(getTitle());

                // Each finished page load starts a new banner lookup.
                loadAds();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                // When overriding is off, the WebView handles every navigation itself.
                if (!doOverride)
                    return false;

                if (handleAppUrl(newUrl) == true)
                    return true;

                if (externalLinks) {
                    if (listener != null)
                        listener.onExternalUrl(newUrl);

                    return true;
                }

                // Banners are cleared before the repeat check, so even an ignored repeat removes
                // the current ads.
                clearBanners();

                // ignore the same url when it is requested again within 1.5 seconds
                if (System.currentTimeMillis() - lastRequestTime < 1500) {
                    // Example: the same URL requested at 0 ms and again at 1200 ms is ignored,
                    // while a request at 1600 ms loads.
                    if (newUrl.equals(lastUrl)) {
                        Timber.d("ignoring => '%s', because it is called too soon after a previous request ", newUrl);
                        return true;
                    }
                }

                Timber.d("loading " + newUrl);

                lastUrl = newUrl;
                lastRequestTime = System.currentTimeMillis();

                if (listener != null)
                    listener.onNavigationStarted();

                // Links outside the app's web host open in a Custom Tab with the primary colour
                // toolbar, and the WebView stays on its page.
                if (!newUrl.startsWith("https://webapp.forecast.example/")) {
                    try {
                        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                        intentBuilder.setShowTitle(true);
                        intentBuilder.enableUrlBarHiding();
                        intentBuilder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        final CustomTabsIntent customTabsIntent = intentBuilder.build();
                        final Uri newUri = Uri.parse(newUrl);
                        customTabsIntent.launchUrl(getContext(), newUri);
                    } catch (ActivityNotFoundException ex) {
                        Timber.d(ex, "Unable to open url %s", newUrl);
                    }
                    listener.onPageTitle(getTitle());
                    return true;
                }

                // Links on the app's host that are not app URLs load in place.
                return false;
            }

            @RequiresApi
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer WebViews call this variant; it delegates to the String version so both
                // paths follow the same rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // With the server setting (jaldavia.server) pages come from that server, as the
                // app's other requests do; the page keeps its own URL.
                String rewritten = GlobalRequestQueue.rewriteUrl(url);
                // An unchanged URL is loaded by the default WebView handling.
                if (rewritten.equals(url)) {
                    return super.shouldInterceptRequest(view, url);
                }
                try {
                    URLConnection connection = new URL(rewritten).openConnection();
                    // Parameters after the content type are dropped, e.g. "text/html;
                    // charset=utf-8" becomes "text/html", and the encoding is given as UTF-8. A
                    // missing type is treated as text/html.
                    String type = connection.getContentType() != null ? connection.getContentType() : "text/html";
                    return new WebResourceResponse(type.split(";")[0], "UTF-8", connection.getInputStream());
                } catch (IOException e) {
                    Timber.e(e, "Unable to load %s", rewritten);
                    // Returning null makes the WebView load the original URL itself.
                    return null;
                }
            }

        });
    }

    /**
     * Runs only while resumed. Nothing is requested when billing is reported available. Otherwise,
     * after 2 s, the page's banner info is passed as JSON to onReceiveAdsInfo. The subscription is
     * kept so that onPause can end it.
     */
    private void loadAds() {
        Timber.d("LoadAds called");
        if (!paused) {
            billingSubscription = InAppBillingUtil.billingAvailable.subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean billingAvailable) {
                    if (!billingAvailable) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runJavascript(String.format("javascript:%s.onReceiveAdsInfo(JSON.stringify(wpAppBanner.android()));", "adsInterface"));
                            }
                        }, 2000);
                    }
                }
            });
        }
    }

    public void setExternalLinks(boolean value) {
        externalLinks = value;
    }

    /**
     * Strips the host prefix and splits the path. For example, the prefix plus "regenradar/europa"
     * gives ["regenradar", "europa"] and goes to openRadarLocation with two parts. True means the
     * link was consumed and must not load.
     */
    private boolean handleAppUrl(String url) {
        if (!url.startsWith("https://webapp.forecast.example/")) {
            return false;
        }

        String replacedString = url.replace("https://webapp.forecast.example/", "");
        String[] parts = replacedString.split("/");
        if (parts.length == 0) {
            return false;
        }

        switch (parts[0]) {
            case "wereldweer":
                return openLocationDetail(parts);
            case "regenradar":
                return openRadarLocation(parts);
            default:
                return false;
        }
    }

    /**
     * The number of path segments picks the request: one uses the fixed country "nederland", two
     * use parts[1] as a continent, and three use parts[2] as a country. The results arrive in this
     * view's onResponse or onErrorResponse.
     */
    private boolean openRadarLocation(String[] parts) {
        switch (parts.length) {
            case 1: //NL
                GlobalRequestQueue.getInstance().add(new latLongForCountryRequest("nederland", this, this));
                break;
            case 2: //2e leef
                GlobalRequestQueue.getInstance().add(new latLongForContinentRequest(parts[1], this, this));
                break;
            case 3: //3e leef
                GlobalRequestQueue.getInstance().add(new latLongForCountryRequest(parts[2], this, this));
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Needs exactly five segments, with the fifth as the geo id. For example,
     * "wereldweer/a/b/c/123" gives geo id "123". It returns true at once, and the detail activity
     * starts later when the location data arrives, with its geo id, name and country code as
     * extras.
     */
    private boolean openLocationDetail(String[] parts) {
        if (parts.length != 5) {
            return false;
        }

        final String geoId = parts[4];

        if (geoId == null) {
            return false;
        }

        GlobalRequestQueue.getInstance().add(new LocationDataRequest(geoId, new Response.Listener<LocationData>() {
            @Override
            public void onResponse(LocationData response) {
                Intent intent = new Intent(getContext(), LocationDetailActivity.class);
                intent.putExtra("geo_id", response.geo.geoId);
                intent.putExtra("name", response.geo.name);
                intent.putExtra("country_code", response.geo.countryCode);
                getContext().startActivity(intent);
            }
        }, this));

        return true;

    }

    @Override
    public void goBack() {
        super.goBack();

        // Ads belong to the page that was left. The earlier page's onPageFinished triggers a new
        // lookup.
        clearBanners();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Refreshes the host's title after a failed location request.
        Timber.e(error);
        if (listener != null) {
            listener.onPageTitle(getTitle());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history and tells the listener a navigation
        // started; without history it gets the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
            if (listener != null)
                listener.onNavigationStarted();

            // let the webview go back
            goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Banner info that arrives while paused is ignored by onReceiveAdsInfo. Unsubscribing
        // keeps a later billing update from scheduling another request.
        clearBanners();

        paused = true;

        if (billingSubscription != null) {
            billingSubscription.unsubscribe();
            billingSubscription = null;
        }
    }

    @Override
    public void onResume() {
        paused = false;
        // Every resume reloads the page, except the one right after the file picker.
        if (fileChooserOpen) {
            fileChooserOpen = false;
            return;
        }

        reload();
    }

    @Override
    public void reload() {
        // The page's slot heights are set back to 0 before the ads are removed, so the page does
        // not keep space for them.
        for (Banner banner : banners) {
            runJavascript(String.format("javascript:wpAppBanner.setHeight('%s',%f)", banner.divId, 0f));
        }

        clearBanners();

        super.reload();
    }

    private void runJavascript(String script) {
        evaluateScript(script, null);
    }

    /**
     * On KitKat and later the script is evaluated with the callback. Earlier versions run it as a
     * javascript: URL and call the callback at once with an empty result.
     */
    private void evaluateScript(String script, ValueCallback<String> callback) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, callback);
        } else {
            loadUrl(script);
            if (callback != null) {
                callback.onReceiveValue("");
            }
        }
    }

    public void setAdTargetZone(Ads.TargetZone targetZone) {
        this.adTargetZone = targetZone;
    }

    /**
     * A Fragment listener also becomes the host that opens the file picker.
     */
    public void setListener(NativeAdsWebViewListener listener) {
        this.listener = listener;
        if (listener instanceof Fragment) {
            this.hostFragment = (Fragment) listener;
        }
    }

    public void setdoOverride(boolean value) {
        doOverride = value;
    }

    public interface NativeAdsWebViewListener {
        void onLocationSelected(JaldaViaLocation location);

        void onExternalUrl(String url);

        void onPageTitle(String pageTitle);

        void onNavigationStarted();
    }

    /**
     * Holds one ad's view, its top offset in pixels and the page slot it fills.
     */
    private class NativeAdsListener extends AdListener {
        private View adView;
        private int adTop;
        private String divId;

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            // Posted to the ad view's thread, since showAd changes views.
            adView.post(new Runnable() {
                @Override
                public void run() {
                    showAd();
                }
            });
        }

        private void showAd() {
            Timber.d("display ad " + divId);
            // A null parent means clearBanners removed this ad before it loaded.
            if (adView.getParent() == null) {
                // the ad view was already removed from the webview
                Timber.d("Ad already removed (for %s)", divId);
                return;
            }
            adView.setVisibility(INVISIBLE);
            // Places the ad at the slot's offset inside the WebView.
            adView.setY(adTop);

            // insert the ad invisibly, measure its height after a short delay and only then show the ad
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    adView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            // Converts pixels to dp with densityDpi / 160, e.g. 250 px at 480 dpi
                            // gives about 83.3 dp, the unit used for the page's slot height.
                            final float height = adView.getHeight() / (displayMetrics.densityDpi / 160f);

                            Observable.just(height).subscribe(new Action1<Float>() {
                                @Override
                                public void call(Float aFloat) {
                                    // The ad is shown only in the callback, so the page has made
                                    // room before the ad appears.
                                    outerWebView().evaluateScript(String.format("javascript:wpAppBanner.setHeight('%s',%f)", divId, height), new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            Timber.d("Got ad for: %s, height: %d (%f dp) [%s]", divId, adView.getHeight(), height, getUrl());
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // show the banner AFTER its height was set within the web content
                                                    adView.setVisibility(VISIBLE);

                                                    // Emitting here requests the next slot after the 500
                                                    // ms delay.
                                                    outerWebView().adLoadedSubject.onNext(adView);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }, 100);

                    // Removed on the first pre-draw, so each showAd measures only once.
                    adView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);

                    return true;
                }
            };

            adView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

            // Forces a layout pass so the pre-draw listener fires.
            adView.requestLayout();
        }

        final NativeAdsWebView outerWebView() {
            return NativeAdsWebView.this;
        }
    }

    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * The page calls these methods off the UI thread, so all view and banner work is posted back
     * to the view.
     */
    private class BannerInterface {
        @JavascriptInterface
        public void onReceiveAdsInfo(String json) {
            // A second list is ignored while one is active, and lists that arrive while paused are
            // ignored. Clearing empties the list and lets the next one through.
            if (banners.length > 0 || paused) {
                return;
            }

            Gson gson = new Gson();
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray bannersArray = jsonObject.optJSONArray("banners");
                if (null == bannersArray) {
                    return;
                }

                String jsonArray = bannersArray.toString();
                // Gson maps each JSON object's bannerId and divId into a Banner.
                banners = gson.fromJson(jsonArray, Banner[].class);

                post(new Runnable() {
                    @Override
                    public void run() {
                        // prefill banner height with 0
                        for (Banner banner : banners) {
                            runJavascript(String.format("javascript:wpAppBanner.setHeight('%s',%f)", banner.divId, 0f));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Starts the one-at-a-time chain by asking for the first slot's position. Later slots
            // follow through adLoadedSubject.
            if (banners != null && banners.length != 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        bannerIndex = 0;

                        Banner[] localBanners = banners;
                        if (localBanners.length == 0) return;

                        runJavascript(String.format("javascript:%s.onOffsetReceived(wpAppBanner.getPosition('%s'));", "adsInterface", localBanners[0].divId));
                    }
                });
            }//end []length != 0
        }

        @JavascriptInterface
        public void onOffsetReceived(String dimension) {
            // The page passes the slot position as a decimal string in dp.
            final float dimensionDp = Float.valueOf(dimension);
            post(new Runnable() {
                @Override
                public void run() {
                    addNextBanner(dimensionDp);
                }
            });
        }
    }

    /**
     * One slot from the page: the ad unit id to load and the page element that receives it.
     */
    public class Banner {
        public String bannerId;
        public String divId;
    }

    /**
     * The host must forward activity results here. Only an OK result with code 1001 passes the
     * picked URI; anything else passes null and ends the pick.
     */
    public void onFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            Uri[] results = new Uri[]{intent.getData()};
            fileChooserCallback.onReceiveValue(results);
        } else {
            fileChooserCallback.onReceiveValue(null);
        }
    }

    @Override
    public void onResponse(final LatLongResponse response) {
        Response.ErrorListener errorListener = this;
        GlobalRequestQueue.getInstance().add(new LocationByLatLonSearchRequest(response.latitude, response.longitude, new Response.Listener<JaldaViaLocation>() {
            @Override
            public void onResponse(JaldaViaLocation jaldaViaLocation) {
                jaldaViaLocation.zoomLevel = response.zoomLevel - 1.0f;
                jaldaViaLocation.name = response.name;
                jaldaViaLocation.isCountryOrContinent = true;
                listener.onLocationSelected(jaldaViaLocation);

                if (listener != null)
                    listener.onPageTitle(getTitle());
            }
        }, errorListener));
    }
}
