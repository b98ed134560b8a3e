/*
 * Links the activity's toolbar field to the toolbar view, fails if that view is missing, and sets
 * the field back to null on reset.
 */
package com.jaldavia.app;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

public class NativeAdsWebViewActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final NativeAdsWebViewActivity target, Object source) {
        target.toolbar = (Toolbar) finder.findRequiredView(source, com.jaldavia.splash.R.id.toolbar, "field 'toolbar'");
    }

    public static void reset(NativeAdsWebViewActivity target) {
        target.toolbar = null;
    }
}
