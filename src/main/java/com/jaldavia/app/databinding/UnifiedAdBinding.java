/*
 * Declares the native ad card holding a call-to-action button, a body and a headline, plus a
 * bindable native ad whose texts the subclass copies into those views. The three views are public
 * so code outside the binding can reach them directly.
 */
package com.jaldavia.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Abstract ad view based on the Google unified native ad format.
 */
public abstract class UnifiedAdBinding extends ViewDataBinding {

    @NonNull
    public final Button callToAction;
    @NonNull
    public final TextView body;
    @NonNull
    public final TextView headline;
    /**
     * Has no setter here; the subclass sets it through setNativeAd or variable id 2.
     */
    @Bindable
    protected NativeContentAd mNativeAd;

    /**
     * Only callToAction, body and headline are stored as fields.
     */
    protected UnifiedAdBinding(Object bindingComponent, View root, int localFieldCount, Button callToAction, UnifiedNativeAdView adview, TextView body, TextView headline, MediaView mediaView) {
        super(bindingComponent, root, localFieldCount);
        this.callToAction = callToAction;
        this.body = body;
        this.headline = headline;
    }
}
