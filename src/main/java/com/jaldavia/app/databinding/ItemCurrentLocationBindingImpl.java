/*
 * Shows a location's name in a single TextView, falling back to a string resource when the name is
 * missing. setLocation stores the value, sets dirty bit 0x1, notifies property 8 and requests a
 * rebind; invalidateAll sets bit 0x2 instead. executeBindings takes and clears the flags under the
 * lock, then recomputes and writes the text if either bit is set, so a location change and a full
 * refresh follow the same path.
 */
package com.jaldavia.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.jaldavia.app.R;
import com.jaldavia.app.location.JaldaViaLocation;

public class ItemCurrentLocationBindingImpl extends ItemCurrentLocationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final TextView mboundView0;

    public ItemCurrentLocationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ItemCurrentLocationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (TextView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 means full refresh; bit 0x1 is kept for setLocation, and executeBindings
            // tests both through mask 0x3.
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
        // 8: location
        if (8 == variableId) {
            setLocation((JaldaViaLocation) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setLocation(@Nullable JaldaViaLocation Location) {
        this.mLocation = Location;
        synchronized(this) {
            // OR-ing keeps a pending full refresh (0x2) if one is already set.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        // The rebind is only requested here; the view is updated later by executeBindings, which
        // reads mLocation then.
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
            // Swapping the flags out under the lock lets new setter calls during the rebind mark
            // fresh work instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        JaldaViaLocation location = mLocation;
        String notnullLocationName = null;
        String locationName = null;
        boolean locationNameNull = false;

        // ----- resolve variables
        if ((dirtyFlags & 0x3L) != 0) {
            if (location != null) {
                // read Location.name
                locationName = location.name;
            }
            // A null location and a location with a null name both leave locationName null and
            // take the fallback.
            locationNameNull = (locationName) == (null);
            if((dirtyFlags & 0x3L) != 0) {
                if(locationNameNull) {
                    dirtyFlags |= 0x8L;
                }
                else {
                    dirtyFlags |= 0x4L;
                }
            }
            // Example: a location named "Home" shows "Home"; setLocation(null) shows the
            // edit_fav_unknown_location text.
            if ((locationName) != (null)) {
                notnullLocationName = locationName;
            }
            else {
                if (locationNameNull) {
                    // fall back to the "unknown location" text
                    notnullLocationName = mboundView0.getResources().getString(R.string.edit_fav_unknown_location);
                }
            }
        }
        // ----- update views
        if ((dirtyFlags & 0x3L) != 0) {
            // ----- update view - TextView: mboundView0 -----

            TextViewBindingAdapter.setText(mboundView0, notnullLocationName);
        }
    }
}
