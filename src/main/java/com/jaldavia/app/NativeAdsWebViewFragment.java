/*
 * Shows a web page in a NativeAdsWebView inside a swipe-to-refresh scroll view, under an optional
 * toolbar. newInstance stores the settings as fragment arguments. onCreateView reads them to set
 * up the toolbar and web view, and onActivityCreated then loads the URL. The web view reports back
 * through this fragment: a navigation start shows the spinner, a page title hides it and updates
 * the back arrow and title, and external URLs open in a new NativeAdsWebViewActivity. A host
 * activity that implements Listener receives title changes and locations, and can supply a URL to
 * open on resume.
 */
package com.jaldavia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.BusKt;

public class NativeAdsWebViewFragment extends Fragment
        implements AnimateFragmentInterface, NativeAdsWebView.NativeAdsWebViewListener, View.OnClickListener {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.scroll_view)
    ScrollView scrollView;
    @InjectView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @InjectView(R.id.web_view)
    NativeAdsWebView webView;
    @InjectView(R.id.loading_spinner)
    View loadingSpinner;

    Ads.TargetZone targetZone;
    private Listener listener;
    private String title;

    /**
     * Only the toolbar path in onCreateView reads title, so a hidden toolbar leaves the title
     * field null. That null is then passed on to any activity opened by onExternalUrl.
     */
    public static NativeAdsWebViewFragment newInstance(final String title, final String url, final boolean hideToolbar,
                                                       Ads.TargetZone targetZone, boolean do_override, boolean openLinksInNewActivity) {
        NativeAdsWebViewFragment fragment = new NativeAdsWebViewFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putBoolean("HIDE_TOOLBAR", hideToolbar);
        args.putBoolean("DO_OVERRIDE", do_override);
        args.putParcelable("TARGET_ZONE", targetZone);
        args.putBoolean("OPEN_LINKS_IN_NEW_ACTIVITY", openLinksInNewActivity);
        fragment.setArguments(args);
        return fragment;
    }

    /* Lifecycle events */
    @Override
    public void onResume() {
        super.onResume();

        // Paired with webView.onPause in onPause.
        webView.onResume();
        loadingSpinner.setVisibility(View.GONE);
        // A URL supplied by the host is not loaded here. It opens in a new
        // NativeAdsWebViewActivity, and a null URL does nothing.
        if (listener != null) {
            String url = listener.getUrl();
            if (url != null) {
                onExternalUrl(url);
            }
        }
    }

    @Override
    public void onLocationSelected(JaldaViaLocation location) {
        if (listener != null) {
            listener.showLocation(location);
        } else {
            BusKt.showSplashLocation(location);
        }
    }

    /* NativeAdsWebViewListener methods */

    @Override
    public void onExternalUrl(String url) {
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity to build the intent from, so the URL is dropped.
        if (activity == null) {
            return;
        }
        // The new activity always gets do_override true, whatever DO_OVERRIDE this fragment was
        // given.
        final Intent intent = new Intent(activity, NativeAdsWebViewActivity.class)
                .putExtra("title", title)
                .putExtra("url", url)
                .putExtra("do_override", true)
                .putExtra("target_zone", (Parcelable) targetZone);
        startActivity(intent);
    }

    @Override
    public void onPageTitle(String title) {
        final Context context = getContext();
        // Returns before touching views when the fragment is not attached.
        if (context == null) {
            return;
        }

        loadingSpinner.setVisibility(View.GONE);

        // Each new page title brings the scroll view back to the top.
        scrollView.scrollTo(0, 0);

        // The back arrow appears only while the web view has history. A null icon removes it, so
        // onClick's goBack is reachable only when there is a page to return to.
        toolbar.setNavigationIcon(
                webView.canGoBack() ?
                        ContextCompat.getDrawable(context, R.drawable.ic_arrow_back) : null
        );
        // Ends a pull-to-refresh started by the listener set in onActivityCreated.
        refreshLayout.setRefreshing(false);
        if (this.listener != null && title != null && title.length() > 0 && !title.startsWith("http")) {
            toolbar.setTitle(title);
            this.listener.onTitleChanged(title);
        }
    }

    /* Fragment lifecycle events */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so webView is already bound and configured when the URL is
        // loaded.
        webView.loadUrl(getArguments().getString("url"));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the web view's file chooser handling.
        webView.onFileChooserResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null if the host does not implement Listener. In that case no titles are
        // reported, no resume URL is checked, and locations go to the bus.
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_native_ads_webview, container, false);
        // Must come before any field use below, since it fills toolbar, webView and the other
        // views.
        ButterKnife.inject(this, view);

        final Bundle args = getArguments();
        if (args.getBoolean("HIDE_TOOLBAR")) {
            toolbar.setVisibility(View.GONE);
        } else {
            title = args.getString("title");
            toolbar.setTitle(title);
            // Only a visible toolbar gets this fragment as its navigation click handler.
            toolbar.setNavigationOnClickListener(this);
        }
        targetZone = args.getParcelable("TARGET_ZONE");
        webView.setAdTargetZone(targetZone);
        // When DO_OVERRIDE is absent, the override defaults to true, and external links default to
        // false.
        webView.setdoOverride(args.getBoolean("DO_OVERRIDE", true));
        webView.setExternalLinks(args.getBoolean("OPEN_LINKS_IN_NEW_ACTIVITY", false));
        webView.setListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The spinner shown here is hidden again by onPageTitle once the previous page reports its
        // title.
        loadingSpinner.setVisibility(View.VISIBLE);
        webView.goBack();
    }

    @Override
    public void onPause() {
        // The web view is paused before the fragment's own pause.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onNavigationStarted() {
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Implemented by the host activity; onAttach picks it up from the context.
     */
    public interface Listener {

        void onTitleChanged(String title);

        String getUrl();

        void showLocation(JaldaViaLocation location);
    }
}
