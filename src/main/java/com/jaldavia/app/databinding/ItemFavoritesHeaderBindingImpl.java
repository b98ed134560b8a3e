/*
 * Binds the favorites-list header by loading its title text from the Integer value treated as a
 * string resource id and giving the title a fixed font. setValue sets dirty bit 0x1 and requests a
 * rebind, invalidateAll sets 0x2; executeBindings applies the text when either bit is set but the
 * font only on the full-refresh bit, because the font name never changes.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.binding.BindingAdapters;

public class ItemFavoritesHeaderBindingImpl extends ItemFavoritesHeaderBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    private long mDirtyFlags = -1L;

    public ItemFavoritesHeaderBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps one view, index 0, which is the title TextView and also the layout root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ItemFavoritesHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[0]
            );
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 refreshes both the text and the font; 0x1 alone refreshes only the text.
            mDirtyFlags = 0x2L;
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
        // 12: value
        if (12 == variableId) {
            // The cast accepts null, which setValue stores as is.
            setValue((Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setValue(@Nullable Integer Value) {
        this.mValue = Value;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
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
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int valueInt0 = 0;
        Integer value = mValue;

        // ----- resolve variables
        if ((dirtyFlags & 0x3L) != 0) {
            // READ (SafeUnbox) value
            valueInt0 = ViewDataBinding.safeUnbox(value);
            // ----- update view - TextView: title -----

            this.title.setText(valueInt0);
        }
        // The font is constant, so it is set once per full refresh rather than on every value
        // change.
        if ((dirtyFlags & 0x2L) != 0) {
            // ----- update view - TextView: title ----- textFont

            BindingAdapters.setFont(this.title, "Roboto-Medium");
        }
    }
}
