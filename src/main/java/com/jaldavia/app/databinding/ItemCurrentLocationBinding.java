/*
 * Declares the bindable location held by the current-location list item and leaves setLocation
 * abstract, so the subclass decides how a new value marks itself dirty and triggers the rebind
 * that shows its name.
 */
package com.jaldavia.app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.location.JaldaViaLocation;

/**
 * Abstract layout for list item of current location.
 */

public abstract class ItemCurrentLocationBinding extends ViewDataBinding {

    @Bindable
    protected JaldaViaLocation mLocation;

    public abstract void setLocation(@Nullable JaldaViaLocation mLocation);
    protected ItemCurrentLocationBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
