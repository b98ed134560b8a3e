/*
 * Declares the header row of the favorites list: a title TextView plus a bindable Integer whose
 * value the subclass displays as the title's string resource.
 */
package com.jaldavia.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

/**
 * Abstract layout for a header item in the favorites list.
 */

public abstract class ItemFavoritesHeaderBinding extends ViewDataBinding {

    @NonNull
    public final TextView title;
    /**
     * Nullable; the subclass unboxes null to 0 before passing it on.
     */
    @Bindable
    protected Integer mValue;

    public abstract void setValue(@Nullable Integer mValue);
    protected ItemFavoritesHeaderBinding(Object bindingComponent, View root, int localFieldCount, TextView title) {
        super(bindingComponent, root, localFieldCount);
        this.title = title;
    }
}
