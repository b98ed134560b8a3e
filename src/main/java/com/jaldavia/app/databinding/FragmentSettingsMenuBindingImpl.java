/*
 * Connects the settings menu layout to the extrasVisible flag. The setter stores the flag, sets
 * bit 0x1 and requests a rebind, and executeBindings turns the flag into the subscription entry's
 * visibility. Every other menu view is only looked up once, by mapBindings. The dirty mask is read
 * and written under the object's lock.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.R;

/**
 * Binds fragment_settings_menu. The only expression is the visibility of the subscription entry,
 * taken from extrasVisible (gone while false, so also before billing has answered).
 */
public class FragmentSettingsMenuBindingImpl extends FragmentSettingsMenuBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Slots 2 to 6 are found by id. Slot 0 is the root and slot 1 is the subscription entry, both
     * found by binding tag, which gives seven slots.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.menu_layout, 2);
        sViewsWithIds.put(R.id.notifications, 3);
        sViewsWithIds.put(R.id.how_to_use, 4);
        sViewsWithIds.put(R.id.feedback, 5);
        sViewsWithIds.put(R.id.privacy, 6);
    }
    // views
    @NonNull
    private final ScrollView mboundView0;
    /**
     * Bits: 0x1 extrasVisible, 0x2 full rebind.
     */
    private long mDirtyFlags = -1L;

    public FragmentSettingsMenuBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentSettingsMenuBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: feedback 5, howToUse 4, menuLayout 2,
        // menuSubscriptions 1, notifications 3, privacy 6.
        super(bindingComponent, root, 0
            , (TextView) bindings[5]
            , (TextView) bindings[4]
            , (LinearLayout) bindings[2]
            , (TextView) bindings[1]
            , (TextView) bindings[3]
            , (TextView) bindings[6]
            );
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        // The subscription entry is a tagged view, so its binding tag is cleared just like the
        // root's.
        this.menuSubscriptions.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // The full-rebind bit alone. It falls inside the 0x3 mask, so the first pass sets the
            // visibility.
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
        // 3: extrasVisible
        if (3 == variableId) {
            setExtrasVisible((boolean) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setExtrasVisible(boolean ExtrasVisible) {
        this.mExtrasVisible = ExtrasVisible;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners with the same literal id 3 that setVariable matches.
        notifyPropertyChanged(3);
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
            // The snapshot and the clear happen in one locked step, so a setter call during the
            // pass sets a new bit and triggers another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean extrasVisible = mExtrasVisible;
        int menuSubscriptionsAndroidVisibility = 0;

        // Mask 0x3 is extrasVisible or a full rebind. For example, setExtrasVisible(true) sets
        // 0x1, and 0x1 & 0x3 is nonzero, so the entry becomes VISIBLE. false gives GONE, so the
        // entry takes no space.
        if ((dirtyFlags & 0x3L) != 0) {
            // calculate menuSubscriptionsAndroidVisibility
            menuSubscriptionsAndroidVisibility = (extrasVisible) ? (View.VISIBLE) : (View.GONE);
        }
        // ----- update views
        if ((dirtyFlags & 0x3L) != 0) {
            // ----- update view - TextView: menuSubscriptions -----

            this.menuSubscriptions.setVisibility(menuSubscriptionsAndroidVisibility);
        }
    }
}
