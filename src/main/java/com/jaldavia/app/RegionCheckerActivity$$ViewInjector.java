/*
 * Binds the three views of the region checker layout to RegionCheckerActivity's fields and nulls
 * them again. inject must run after setContentView, since it looks the views up by id.
 */
package com.jaldavia.app;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

public class RegionCheckerActivity$$ViewInjector
{
    /**
     * Each view is required, so a missing id makes ButterKnife raise an error naming the field.
     */
    public static void inject(ButterKnife.Finder finder, final RegionCheckerActivity target, Object source)
    {
        View view;
        view = finder.findRequiredView(source, R.id.country_picker, "field 'countryPicker'");
        target.countryPicker = (RecyclerView) view;
        view = finder.findRequiredView(source, R.id.busy_spinner, "field 'busySpinner'");
        target.busySpinner = (ProgressBar) view;
        view = finder.findRequiredView(source, R.id.view_flipper, "field 'viewFlipper'");
        target.viewFlipper = (ViewFlipper) view;
    }

    /**
     * Clears every field that inject set.
     */
    public static void reset(RegionCheckerActivity target)
    {
        target.countryPicker = null;
        target.busySpinner = null;
        target.viewFlipper = null;
    }
}
