/*
 * Applies the introduction screen's two values to its views. Each setter records a dirty bit and
 * requests a rebind, and executeBindings later copies the marked values onto the root's background
 * and the visibility of the view at slot 1. The dirty mask is the only state shared between the
 * setters and the rebind pass, and it is read and written under the object's lock.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.jaldavia.app.BR;
import com.jaldavia.app.R;

import me.relex.circleindicator.CircleIndicator;

/**
 * Root (tag binding 0) takes the position drawable as background; the close view (tag binding 1)
 * shows while skipVisible. Pager, indicator and close button are found by id.
 */
public class ActivityIntroductionBindingImpl extends ActivityIntroductionBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slots 2 to 4 are found by id. Slots 0 and 1 are the root and the view driven by skipVisible,
     * and mapBindings finds both by their binding tags.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Bits: 0x1 position, 0x2 skipVisible, 0x4 full rebind.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    private final View mboundView1;

    static {
        sViewsWithIds.put(R.id.pager, 2);
        sViewsWithIds.put(R.id.indicator, 3);
        sViewsWithIds.put(R.id.close_button, 4);
    }

    public ActivityIntroductionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots, one more than the highest index used (4).
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ActivityIntroductionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the observed-field count. Slots go in the order the base constructor declares:
        // closeButton 4, indicator 3, pager 2.
        super(bindingComponent, root, 0
            , (View) bindings[4]
            , (CircleIndicator) bindings[3]
            , (ViewPager) bindings[2]
            );
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (View) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Replaces the initial -1 with the full-rebind bit, so the first pass applies both values.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, because 0x4 alone falls inside both masks in
            // executeBindings.
            mDirtyFlags = 0x4L;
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
        if (BR.position == variableId) {
            // Unboxes the Object, so a null value throws NullPointerException.
            setPosition((int) variable);
        } else if (BR.skipVisible == variableId) {
            setSkipVisible((boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setPosition(int position) {
        this.mPosition = position;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.position);
        super.requestRebind();
    }

    @Override
    public void setSkipVisible(boolean skipVisible) {
        this.mSkipVisible = skipVisible;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.skipVisible);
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
            // Taking and clearing the mask in one locked step means a setter that runs during the
            // pass sets a fresh bit and a new rebind, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Mask 0x5 is position or a full rebind. A position of 0 writes nothing, so after a
        // nonzero id followed by setPosition(0) the earlier background stays.
        if ((dirtyFlags & 0x5L) != 0 && mPosition != 0) {
            this.mboundView0.setBackgroundResource(mPosition);
        }
        // Mask 0x6 is skipVisible or a full rebind. false gives GONE, so the view takes no space.
        if ((dirtyFlags & 0x6L) != 0) {
            this.mboundView1.setVisibility(mSkipVisible ? View.VISIBLE : View.GONE);
        }
    }
}
