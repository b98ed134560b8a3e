/*
 * Exposes the subscription screen's container and a loading flag, and inflates
 * fragment_subscriptions through the data-binding runtime. setLoading is abstract: the subclass
 * stores the flag and schedules a rebind, while getLoading reads the stored value.
 */
package com.jaldavia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.R;

/**
 * Binding for fragment_subscriptions: the container that receives one button per subscription,
 * and a loading state that shows the progress bar.
 */
public abstract class FragmentSubscriptionsBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout container;
    /**
     * false by default, so the progress bar is gone once the first rebind has run.
     */
    @Bindable
    protected boolean mLoading;

    protected FragmentSubscriptionsBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout container) {
        super(bindingComponent, root, localFieldCount);
        this.container = container;
    }

    public abstract void setLoading(boolean loading);

    public boolean getLoading() {
        return mLoading;
    }

    @NonNull
    public static FragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Deprecated form that takes the component explicitly; the three-argument overload passes the
     * default one. The cast relies on the runtime returning this layout's binding class.
     */
    @NonNull
    @Deprecated
    public static FragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        return (FragmentSubscriptionsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_subscriptions, root, attachToRoot, bindingComponent);
    }
}
