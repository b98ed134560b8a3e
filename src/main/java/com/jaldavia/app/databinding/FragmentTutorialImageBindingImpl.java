/*
 * Applies a string resource id to the page's text view. setTextResource stores the id, sets bit
 * 0x1 and requests a rebind, and executeBindings passes the id to setText. The image view is only
 * captured, by id, at construction. The dirty mask is the state shared between the setter and the
 * rebind pass, and it is read and written under the object's lock.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.BR;
import com.jaldavia.app.R;

/**
 * The text view (tag binding 1) shows textResource; the image is found by id.
 */
public class FragmentTutorialImageBindingImpl extends FragmentTutorialImageBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The image view is found by id at slot 2. Slot 0 is the root and slot 1 the text view, both
     * found by binding tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Bits: 0x1 textResource, 0x2 full rebind.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final TextView mboundView1;

    static {
        sViewsWithIds.put(R.id.image_view, 2);
    }

    public FragmentTutorialImageBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FragmentTutorialImageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Replaces the initial -1 with the full-rebind bit, so the first pass applies textResource
        // if it is nonzero.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        if (BR.textResource == variableId) {
            // Unboxing throws NullPointerException when the value is null.
            setTextResource((int) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTextResource(int textResource) {
        this.mTextResource = textResource;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.textResource);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing inside the lock means a setter call during the pass keeps its own bit and
            // gets another rebind.
            mDirtyFlags = 0;
        }
        // Mask 0x3 is textResource or a full rebind. An id of 0 writes nothing, so after a nonzero
        // id followed by setTextResource(0) the earlier text stays shown.
        if ((dirtyFlags & 0x3L) != 0 && mTextResource != 0) {
            this.mboundView1.setText(mTextResource);
        }
    }
}
