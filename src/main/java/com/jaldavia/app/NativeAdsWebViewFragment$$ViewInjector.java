/*
 * Binds the views of a NativeAdsWebViewFragment layout to the fragment's fields and clears them
 * again. inject must run after the layout is inflated. reset drops every reference that inject
 * set.
 */
package com.jaldavia.app;

import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

public class NativeAdsWebViewFragment$$ViewInjector
{
    /**
     * Each findRequiredView call looks up one id in source and casts the result to the field's
     * type. The description string names the field in the error ButterKnife raises when that view
     * is missing.
     */
    public static void inject(ButterKnife.Finder finder, final NativeAdsWebViewFragment target, Object source)
    {
        View view;
        // This id comes from com.jaldavia.splash.R, not this package's R.
        view = finder.findRequiredView(source, com.jaldavia.splash.R.id.toolbar, "field 'toolbar'");
        target.toolbar = (Toolbar) view;
        view = finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
        target.scrollView = (ScrollView) view;
        view = finder.findRequiredView(source, R.id.refresh_layout, "field 'refreshLayout'");
        target.refreshLayout = (SwipeRefreshLayout) view;
        view = finder.findRequiredView(source, R.id.web_view, "field 'webView'");
        target.webView = (NativeAdsWebView) view;
        view = finder.findRequiredView(source, R.id.loading_spinner, "field 'loadingSpinner'");
        // loadingSpinner keeps the plain View type, so no cast is needed.
        target.loadingSpinner = view;
    }

    public static void reset(NativeAdsWebViewFragment target)
    {
        target.toolbar = null;
        target.scrollView = null;
        target.refreshLayout = null;
        target.webView = null;
        target.loadingSpinner = null;
    }
}
