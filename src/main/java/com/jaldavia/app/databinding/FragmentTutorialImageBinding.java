/*
 * Exposes the tutorial page's image view and a text resource id, and inflates
 * fragment_tutorial_image through the data-binding runtime with the default component.
 * setTextResource is abstract: the subclass stores the id and schedules a rebind.
 */
package com.jaldavia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.R;

/**
 * Binding for fragment_tutorial_image: the page image and the text resource shown under it.
 */
public abstract class FragmentTutorialImageBinding extends ViewDataBinding {

    @NonNull
    public final ImageView imageView;
    /**
     * String resource id. The subclass skips 0, so the text view keeps its current text.
     */
    @Bindable
    protected int mTextResource;

    protected FragmentTutorialImageBinding(Object bindingComponent, View root, int localFieldCount, ImageView imageView) {
        super(bindingComponent, root, localFieldCount);
        this.imageView = imageView;
    }

    public abstract void setTextResource(int textResource);

    public int getTextResource() {
        return mTextResource;
    }

    @NonNull
    public static FragmentTutorialImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The cast holds because the runtime returns this layout's binding class.
        return (FragmentTutorialImageBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_tutorial_image, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
