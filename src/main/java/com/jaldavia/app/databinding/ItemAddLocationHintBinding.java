package com.jaldavia.app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Abstract layout for the "add a location" hint row; it declares no variables.
 */
public abstract class ItemAddLocationHintBinding extends ViewDataBinding {

    protected ItemAddLocationHintBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
