/*
 * Declares the favorite-location list item: a delete icon, a name TextView, and three bindable
 * values (the location, a delete listener and a swiped flag). The subclass implements the setters,
 * wires the icon's click to the listener and uses the swiped flag to switch the item between its
 * normal and swiped appearance.
 */
package com.jaldavia.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.settings.FavoriteLocationsAdapter;

/**
 * Abstract layout for list item of favorite location.
 */

public abstract class ItemFavoriteLocationBinding extends ViewDataBinding {

    /**
     * The subclass attaches its click callback to this icon, and a click passes the bound location
     * to the delete listener.
     */
    @NonNull
    public final ImageView deleteIcon;
    @NonNull
    public final TextView nameView;
    @Bindable
    protected JaldaViaLocation mLocation;
    @Bindable
    protected FavoriteLocationsAdapter.DeleteListener mDeleteListener;
    /**
     * Has no abstract setter here; the subclass sets it through setSwiped or variable id 11.
     */
    @Bindable
    protected boolean mSwiped;

    public abstract void setLocation(@Nullable JaldaViaLocation mLocation);
    public abstract void setDeleteListener(@Nullable FavoriteLocationsAdapter.DeleteListener mDeleteListener);
    protected ItemFavoriteLocationBinding(Object bindingComponent, View root, int localFieldCount, ImageView deleteIcon, TextView nameView) {
        super(bindingComponent, root, localFieldCount);
        this.deleteIcon = deleteIcon;
        this.nameView = nameView;
    }
}
