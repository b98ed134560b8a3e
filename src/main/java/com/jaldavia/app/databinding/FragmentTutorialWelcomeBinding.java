/*
 * Abstract data-binding class for the fragment_tutorial_welcome layout, with no variables. inflate
 * passes the layout id and the default binding component to ViewDataBinding.inflateInternal. It
 * then casts the result to this type, which data binding builds as a concrete subclass such as
 * FragmentTutorialWelcomeBindingImpl.
 */
package com.jaldavia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.R;

/**
 * Binding for fragment_tutorial_welcome, which binds no values.
 */
public abstract class FragmentTutorialWelcomeBinding extends ViewDataBinding {

    /**
     * localFieldCount is the number of observable fields the subclass tracks;
     * FragmentTutorialWelcomeBindingImpl passes 0.
     */
    protected FragmentTutorialWelcomeBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    @NonNull
    public static FragmentTutorialWelcomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root may be null. When attachToRoot is true, the inflated view is added to root.
        return (FragmentTutorialWelcomeBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_tutorial_welcome, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
