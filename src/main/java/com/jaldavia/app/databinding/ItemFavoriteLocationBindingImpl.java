/*
 * Renders one favorite location with a swipe-to-delete state and forwards delete clicks to a
 * listener. Each setter stores its value, sets its own dirty bit (0x1 location, 0x2
 * deleteListener, 0x4 swiped) and requests a rebind; invalidateAll sets 0x8 for a full refresh.
 * executeBindings updates the name text and country code under mask 0x9, the swipe visuals under
 * mask 0xc, and attaches the click callback only under 0x8. The delete listener is read when a
 * click happens rather than during binding, so changing it needs no view update.
 */
package com.jaldavia.app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.jaldavia.app.R;
import com.jaldavia.app.binding.BindingAdapters;
import com.jaldavia.app.generated.callback.OnClickListener;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.settings.FavoriteLocationsAdapter;

public class ItemFavoriteLocationBindingImpl extends ItemFavoriteLocationBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final FrameLayout mboundView0;
    /**
     * One shared callback with source id 1; clicks arrive at _internalCallbackOnClick.
     */
    @Nullable
    private final View.OnClickListener mCallback1;

    @NonNull
    private final ImageView mboundView3;
    public ItemFavoriteLocationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps four views: 0 the root FrameLayout, 1 deleteIcon, 2 nameView, 3 the ImageView shown
        // while swiped.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemFavoriteLocationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (TextView) bindings[2]
            );
        this.deleteIcon.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.nameView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x8 is the full-refresh bit; each mask in executeBindings includes it so every
            // view gets written.
            mDirtyFlags = 0x8L;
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
        // 8: location, 4: deleteListener, 11: swiped
        if (8 == variableId) {
            setLocation((JaldaViaLocation) variable);
        }
        else if (4 == variableId) {
            setDeleteListener((FavoriteLocationsAdapter.DeleteListener) variable);
        }
        else if (11 == variableId) {
            // Unboxing a null argument here throws NullPointerException, so callers must pass a
            // Boolean value.
            setSwiped((boolean) variable);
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
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    @Override
    public void setDeleteListener(@Nullable FavoriteLocationsAdapter.DeleteListener DeleteListener) {
        this.mDeleteListener = DeleteListener;
        synchronized(this) {
            // Bit 0x2 is not part of any mask in executeBindings; the new listener takes effect
            // because the click handler reads mDeleteListener on each click.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public void setSwiped(boolean Swiped) {
        this.mSwiped = Swiped;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(11);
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
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables
        FavoriteLocationsAdapter.DeleteListener deleteListener = mDeleteListener;
        // The current fields are read at click time, so the location passed is the one bound at
        // the moment of the click.
        JaldaViaLocation location = mLocation;
        // deleteListener != null
        boolean deleteListenerJavaLangObjectNull = false;

        // Despite its name, the flag is true when a listener is present; with none, the click does
        // nothing.
        deleteListenerJavaLangObjectNull = (deleteListener) != (null);
        if (deleteListenerJavaLangObjectNull) {
            // Passes -1 as the second argument.
            deleteListener.onDelete(location, -1);
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        JaldaViaLocation location = mLocation;
        String locationCountryCode = null;
        String locationName = null;
        Drawable nameViewAndroidDrawableDrawableFavoriteLocationSwipedNameViewAndroidDrawableDrawableFavoriteLocation = null;
        // Boxes the primitive field so the masked block below can read it as swiped_.
        Boolean swiped = mSwiped;
        int mboundView3AndroidVisibilityGone = 0;
        int mboundView0AndroidColorTransparentMboundView0Int0 = 0;
        boolean swiped_ = false;

        // ----- resolve variables
        if ((dirtyFlags & 0x9L) != 0) {
            if (location != null) {
                // read Location.countryCode
                locationCountryCode = location.countryCode;
                // read Location.name
                locationName = location.name;
            }
        }
        // Mask 0xc: a swipe change (0x4) or full refresh (0x8).
        if ((dirtyFlags & 0xcL) != 0) {
            // READ swiped
            swiped_ = swiped;
        }
        // ----- compute values
        if ((dirtyFlags & 0xcL) != 0) {
            // The bits OR-ed here record which branch was taken and are not tested later in this
            // method.
            if(swiped_) {
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200L;
            }
            else {
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
            }

            // calculate mboundView3AndroidVisibilityGone
            mboundView3AndroidVisibilityGone = (swiped_) ? (View.VISIBLE) : (View.GONE);
            // calculate mboundView0AndroidColorTransparentMboundView0Int0
            mboundView0AndroidColorTransparentMboundView0Int0 = (swiped_) ? (getColorFromResource(this.mboundView0, R.color.item_swipe_delete_background)) : (getColorFromResource(this.mboundView0, android.R.color.transparent));
            // calculate NameViewAndroidDrawableDrawableFavoriteLocationSwipedNameViewAndroidDrawableDrawableFavoriteLocation
            nameViewAndroidDrawableDrawableFavoriteLocationSwipedNameViewAndroidDrawableDrawableFavoriteLocation = (swiped_) ? (AppCompatResources.getDrawable(this.nameView.getContext(), R.drawable.favorite_location_swiped)) : (AppCompatResources.getDrawable(this.nameView.getContext(), R.drawable.favorite_location));
        }
        // ----- update views
        if ((dirtyFlags & 0x8L) != 0) {
            // ----- update view - ImageView: deleteIcon -----

            this.deleteIcon.setOnClickListener(mCallback1);
        }
        // Applies the three swipe-dependent values computed above in one pass.
        if ((dirtyFlags & 0xcL) != 0) {
            // ----- update view - ViewGroup: mboundView0 -----

            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(mboundView0AndroidColorTransparentMboundView0Int0));
            // ----- update view - ImageView: mboundView3 -----

            this.mboundView3.setVisibility(mboundView3AndroidVisibilityGone);
            // ----- update view - TextView: nameView -----

            ViewBindingAdapter.setBackground(this.nameView, nameViewAndroidDrawableDrawableFavoriteLocationSwipedNameViewAndroidDrawableDrawableFavoriteLocation);
        }
        // Sets the text first, then hands the country code to the project's own adapter for the
        // same TextView.
        if ((dirtyFlags & 0x9L) != 0) {
            // ----- update view - TextView: nameView -----

            TextViewBindingAdapter.setText(this.nameView, locationName);
            BindingAdapters.setCountryCode(this.nameView, locationCountryCode);
        }
    }
}
