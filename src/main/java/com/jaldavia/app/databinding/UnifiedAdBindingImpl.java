/*
 * Binds a native ad card by copying the ad's headline, body and call-to-action text into three
 * views. The static block registers the ad view and media view by id so mapping can find them,
 * though no binding expression uses them. setNativeAd sets dirty bit 0x1 and invalidateAll sets
 * 0x2; executeBindings, under mask 0x3, reads all three texts and writes them together, so any
 * change rewrites every text.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.jaldavia.app.R;

public class UnifiedAdBindingImpl extends UnifiedAdBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Lists views reached by id rather than by binding tag, each with its slot in the bindings
     * array.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final CardView mboundView0;

    static {
        // Puts the ad view at slot 4 and the media view at slot 5; the private constructor casts
        // those slots to these types.
        sViewsWithIds.put(R.id.adview, 4);
        sViewsWithIds.put(R.id.mediaView, 5);
    }

    public UnifiedAdBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: 0 the root CardView, 1 headline, 2 body, 3 call-to-action, and the two
        // id-only views at 4 and 5.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private UnifiedAdBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[3]
            , (UnifiedNativeAdView) bindings[4]
            , (TextView) bindings[2]
            , (TextView) bindings[1]
            , (MediaView) bindings[5]
            );
        this.callToAction.setTag(null);
        this.body.setTag(null);
        this.headline.setTag(null);
        this.mboundView0 = (CardView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 2: nativeAd
        if (2 == variableId) {
            // A value that is not a NativeContentAd fails the cast with ClassCastException.
            setNativeAd((NativeContentAd) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setNativeAd(@Nullable NativeContentAd NativeAd) {
        this.mNativeAd = NativeAd;
        synchronized(this) {
            // Bit 0x1 marks the ad changed; with the full-refresh bit 0x2 it makes up mask 0x3.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        NativeContentAd nativeAd = mNativeAd;
        CharSequence nativeAdCallToAction = null;
        CharSequence nativeAdHeadline = null;
        CharSequence nativeAdBody = null;

        // ----- resolve variables
        if ((dirtyFlags & 0x3L) != 0) {
            // With no ad all three texts stay null and are written as null, so binding null clears
            // the card's text.
            if (nativeAd != null) {
                // read NativeAd.callToAction
                nativeAdCallToAction = nativeAd.getCallToAction();
                // read NativeAd.headline
                nativeAdHeadline = nativeAd.getHeadline();
                // read NativeAd.body
                nativeAdBody = nativeAd.getBody();
            }
        }
        // ----- update views
        if ((dirtyFlags & 0x3L) != 0) {
            // ----- update view - Button: callToAction -----

            TextViewBindingAdapter.setText(this.callToAction, nativeAdCallToAction);
            // ----- update view - TextView: body -----

            TextViewBindingAdapter.setText(this.body, nativeAdBody);
            // ----- update view - TextView: headline -----

            TextViewBindingAdapter.setText(this.headline, nativeAdHeadline);
        }
    }
}
