/*
 * Declares the subscription button row: a Button plus three bindable values (enabled, subtitle,
 * buttonText), with abstract setters for the subclass. The static inflate methods create the row
 * from the item_subscription_button layout and return it through this type, so callers can set the
 * variables without knowing the implementation class.
 */
package com.jaldavia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.R;

public abstract class ItemSubscriptionButtonBinding extends ViewDataBinding {

    @NonNull
    public final Button button;
    @Bindable
    protected boolean mEnabled;
    @Bindable
    protected String mSubtitle;
    @Bindable
    protected String mButtonText;

    public abstract void setEnabled(boolean mEnabled);
    /**
     * Returns the last value stored by setEnabled, not the Button's own enabled state.
     */
    public boolean isEnabled() { return this.mEnabled; }
    public abstract void setSubtitle(@Nullable String mSubtitle);
    public abstract void setButtonText(@Nullable String mButtonText);
    protected ItemSubscriptionButtonBinding(Object bindingComponent, View root, int localFieldCount, Button button) {
        super(bindingComponent, root, localFieldCount);
        this.button = button;
    }
    @NonNull
    public static ItemSubscriptionButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the default binding component set through DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSubscriptionButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // inflateInternal inflates the layout and creates its binding; the cast assumes that
        // layout's binding is of this type.
        return (ItemSubscriptionButtonBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_subscription_button, root, attachToRoot, bindingComponent);
    }
}
