/*
 * Gives typed access to the settings menu views and to the flag behind the subscription entry's
 * visibility. It creates the binding either by inflating fragment_settings_menu or by binding an
 * existing view of it. setExtrasVisible is abstract: the subclass stores the flag, marks it dirty
 * and schedules a rebind, while getExtrasVisible only reads the stored value. The short inflate
 * and bind overloads pass the default component to the deprecated ones.
 */
package com.jaldavia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.R;

/**
 * Binding for fragment_settings_menu: the menu entries, the layout the native ad goes into, and
 * extrasVisible, which shows the subscription entry.
 */
public abstract class FragmentSettingsMenuBinding extends ViewDataBinding {

    @NonNull
    public final TextView feedback;
    @NonNull
    public final TextView howToUse;
    @NonNull
    public final LinearLayout menuLayout;
    @NonNull
    public final TextView menuSubscriptions;
    @NonNull
    public final TextView notifications;
    @NonNull
    public final TextView privacy;
    /**
     * false by default, so the subscription entry is gone after the first rebind until a caller
     * sets the flag to true.
     */
    @Bindable
    protected boolean mExtrasVisible;

    /**
     * Views arrive in the declared parameter order. The subclass takes each one from its own slot
     * in the mapped array, so this order and that slot mapping must agree.
     */
    protected FragmentSettingsMenuBinding(Object bindingComponent, View root, int localFieldCount, TextView feedback, TextView howToUse, LinearLayout menuLayout, TextView menuSubscriptions, TextView notifications, TextView privacy) {
        super(bindingComponent, root, localFieldCount);
        this.feedback = feedback;
        this.howToUse = howToUse;
        this.menuLayout = menuLayout;
        this.menuSubscriptions = menuSubscriptions;
        this.notifications = notifications;
        this.privacy = privacy;
    }

    public abstract void setExtrasVisible(boolean extrasVisible);

    public boolean getExtrasVisible() {
        return mExtrasVisible;
    }

    @NonNull
    public static FragmentSettingsMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentSettingsMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentSettingsMenuBinding>inflateInternal(inflater, R.layout.fragment_settings_menu, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentSettingsMenuBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root is not yet part of any view
        // hierarchy.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentSettingsMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentSettingsMenuBinding>inflateInternal(inflater, R.layout.fragment_settings_menu, null, false, component);
    }

    /**
     * Wraps a view already inflated from fragment_settings_menu instead of inflating a new one.
     */
    public static FragmentSettingsMenuBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSettingsMenuBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentSettingsMenuBinding) bind(component, view, R.layout.fragment_settings_menu);
    }
}
