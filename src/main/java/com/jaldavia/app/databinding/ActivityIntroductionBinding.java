/*
 * Declares the introduction screen's typed views and its two bindable values, and inflates
 * activity_introduction through the data-binding runtime, which returns
 * ActivityIntroductionBindingImpl for that layout. The setters are abstract: the subclass stores
 * each value, marks it dirty and schedules a rebind. The getters here only read the stored fields.
 */
package com.jaldavia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.jaldavia.app.R;

import me.relex.circleindicator.CircleIndicator;

/**
 * Binding for activity_introduction: the page pager with its dot indicator and close button; the
 * position variable is the screen's background drawable, skipVisible shows the button that ends the
 * tutorial on its last page.
 */
public abstract class ActivityIntroductionBinding extends ViewDataBinding {

    @NonNull
    public final View closeButton;
    @NonNull
    public final CircleIndicator indicator;
    @NonNull
    public final ViewPager pager;
    /**
     * Drawable resource id that becomes the root's background. The subclass skips 0, so the root
     * keeps whatever background it already had.
     */
    @Bindable
    protected int mPosition;
    @Bindable
    protected boolean mSkipVisible;

    /**
     * localFieldCount is the number of observed observable fields; the subclass passes 0.
     */
    protected ActivityIntroductionBinding(Object bindingComponent, View root, int localFieldCount,
                                          View closeButton, CircleIndicator indicator, ViewPager pager) {
        super(bindingComponent, root, localFieldCount);
        this.closeButton = closeButton;
        this.indicator = indicator;
        this.pager = pager;
    }

    public abstract void setPosition(int position);

    public int getPosition() {
        return mPosition;
    }

    public abstract void setSkipVisible(boolean skipVisible);

    public boolean getSkipVisible() {
        return mSkipVisible;
    }

    /**
     * Uses the default component. The cast holds because the runtime builds the subclass made for
     * this layout.
     */
    @NonNull
    public static ActivityIntroductionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return (ActivityIntroductionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_introduction, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
