/*
 * Binds a subscription row of subtitle text, a button and an image whose visibilities swap on the
 * enabled flag. The setters set dirty bits 0x1 enabled, 0x2 subtitle and 0x4 buttonText, and
 * invalidateAll sets 0x8. executeBindings tests one mask per group of views: 0x9 for the two
 * visibilities, 0xa for the subtitle, 0xc for the button text and 0x8 alone for the fonts, so each
 * setter refreshes only the views depending on it and a full refresh writes all of them.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.jaldavia.app.binding.BindingAdapters;

public class ItemSubscriptionButtonBindingImpl extends ItemSubscriptionButtonBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final TextView mboundView1;

    @NonNull
    private final ImageView mboundView3;
    public ItemSubscriptionButtonBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps four views: 0 the root LinearLayout, 1 the subtitle TextView, 2 the button, 3 the
        // ImageView.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemSubscriptionButtonBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[2]
            );
        this.button.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (ImageView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x8L;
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
        // 1: enabled, 5: subtitle, 9: buttonText
        if (1 == variableId) {
            // Unboxing a null argument here throws NullPointerException.
            setEnabled((boolean) variable);
        }
        else if (5 == variableId) {
            setSubtitle((String) variable);
        }
        else if (9 == variableId) {
            setButtonText((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setEnabled(boolean Enabled) {
        this.mEnabled = Enabled;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setSubtitle(@Nullable String Subtitle) {
        this.mSubtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setButtonText(@Nullable String ButtonText) {
        this.mButtonText = ButtonText;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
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
            // Taking and clearing the flags in one locked step keeps setter calls made during this
            // rebind queued for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean enabled = mEnabled;
        String subtitle = mSubtitle;
        String buttonText = mButtonText;
        int mboundView3AndroidVisibilityVisibleMboundView3AndroidVisibilityGone = 0;
        boolean enabled_ = false;
        int button_boolAndroidVisibilityGoneButtonInt8 = 0;

        // ----- resolve variables
        if ((dirtyFlags & 0x9L) != 0) {
            // READ enabled
            enabled_ = enabled;
        }
        // ----- compute values
        if ((dirtyFlags & 0x9L) != 0) {
            // These extra bits record the chosen branch only; nothing below tests bits above 0x8.
            if(enabled_) {
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x80L;
            }
            else {
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x40L;
            }

            // calculate mboundView3AndroidVisibilityVisibleMboundView3AndroidVisibilityGone
            mboundView3AndroidVisibilityVisibleMboundView3AndroidVisibilityGone = (enabled_) ? (View.VISIBLE) : (View.GONE);
            // calculate ButtonBoolAndroidVisibilityGoneButtonInt8
            button_boolAndroidVisibilityGoneButtonInt8 = (enabled_) ? (View.GONE) : (View.VISIBLE);
        }
        // ----- update views
        if ((dirtyFlags & 0xaL) != 0) {
            // ----- update view - TextView: mboundView1 -----

            TextViewBindingAdapter.setText(this.mboundView1, subtitle);
        }
        // Example: setButtonText("Buy") sets 0x4, which passes 0xc but not 0x9 or 0xa, so only the
        // button text changes.
        if ((dirtyFlags & 0xcL) != 0) {
            // ----- update view - Button: button -----

            TextViewBindingAdapter.setText(this.button, buttonText);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            // ----- update view - Button: button -----

            this.button.setVisibility(button_boolAndroidVisibilityGoneButtonInt8);
            // ----- update view - ImageView: mboundView3 -----

            this.mboundView3.setVisibility(mboundView3AndroidVisibilityVisibleMboundView3AndroidVisibilityGone);
        }
        // Fonts are constant names, so they are applied once per full refresh rather than on each
        // variable change.
        if ((dirtyFlags & 0x8L) != 0) {
            // ----- update view - Button: button ----- textFont

            BindingAdapters.setFont(this.button, "Roboto-Medium");
            // ----- update view - TextView: mboundView1 ----- textFont

            BindingAdapters.setFont(this.mboundView1, "Roboto-Light");
        }
    }
}
