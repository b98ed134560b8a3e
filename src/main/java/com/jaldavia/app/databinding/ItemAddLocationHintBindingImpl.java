/*
 * Binds a list-item layout whose only view is a TextView and which declares no bindable variables,
 * so a rebind has nothing to compute and only clears the pending state. The constructor maps the
 * single view, calls invalidateAll to set the one dirty bit and request a rebind, and
 * executeBindings later resets the flags to zero so hasPendingBindings reports false until the
 * next invalidation.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ItemAddLocationHintBindingImpl extends ItemAddLocationHintBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Starts with every bit set; invalidateAll narrows it to 0x1, the only bit this binding uses.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final TextView mboundView0;

    public ItemAddLocationHintBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps exactly one view, index 0, which the private constructor casts to TextView; there
        // are no included layouts and no id-only views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ItemAddLocationHintBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (TextView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // With no variables, bit 0x1 alone stands for "everything needs binding".
            mDirtyFlags = 0x1L;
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
        return variableSet;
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
        synchronized(this) {
            // Nothing is written to the view, so clearing the flags is the whole rebind.
            this.mDirtyFlags = 0;
        }
        // rebinding - mark as not pending
    }
}
