/*
 * Maps the loading flag onto the progress bar's visibility. setLoading stores the flag, sets bit
 * 0x1 and requests a rebind, and executeBindings applies VISIBLE or GONE. The container is only
 * captured, by id, during construction. The dirty mask is the state shared between the setter and
 * the rebind pass, and it is read and written under the object's lock.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.R;

/**
 * Shows the progress bar while loading; the container is found by id.
 */
public class FragmentSubscriptionsBindingImpl extends FragmentSubscriptionsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the container is found by id, at slot 2. Slot 0 is the root and slot 1 the progress
     * bar, both found by binding tag, so three slots are mapped.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Bits: 0x1 loading, 0x2 full rebind.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    private final ProgressBar mboundView1;

    static {
        sViewsWithIds.put(R.id.container, 2);
    }

    public FragmentSubscriptionsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FragmentSubscriptionsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[2]
            );
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (ProgressBar) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Replaces the initial -1 with the full-rebind bit, so the first pass sets the progress
        // bar's visibility.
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
        // 6: loading
        if (6 == variableId) {
            // Unboxing the Object throws NullPointerException on null.
            setLoading((boolean) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setLoading(boolean Loading) {
        this.mLoading = Loading;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Uses the same literal id 6 that setVariable matches.
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the mask in one locked step means a setLoading call during the
            // pass sets a fresh bit and a new rebind, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean loading = mLoading;
        int loadingViewVisibleViewGone = 0;

        // Mask 0x3 is loading or a full rebind. For example, setLoading(true) sets 0x1, so the bar
        // becomes VISIBLE; false hides it with GONE.
        if ((dirtyFlags & 0x3L) != 0) {
            loadingViewVisibleViewGone = loading ? View.VISIBLE : View.GONE;
        }
        // ----- update views
        if ((dirtyFlags & 0x3L) != 0) {
            // ----- update view - ProgressBar: mboundView1 -----

            this.mboundView1.setVisibility(loadingViewVisibleViewGone);
        }
    }
}
