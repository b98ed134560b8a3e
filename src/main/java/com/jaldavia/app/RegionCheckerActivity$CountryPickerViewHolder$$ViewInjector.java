/*
 * Binds the name TextView of a country list row to its view holder, and clears it on reset.
 */
package com.jaldavia.app;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class RegionCheckerActivity$CountryPickerViewHolder$$ViewInjector
{
    /**
     * source is the row's item view.
     */
    public static void inject(ButterKnife.Finder finder, final RegionCheckerActivity.CountryPickerViewHolder target, Object source)
    {
        View view;
        view = finder.findRequiredView(source, R.id.name, "field 'name'");
        target.name = (TextView) view;
    }

    public static void reset(RegionCheckerActivity.CountryPickerViewHolder target)
    {
        target.name = null;
    }
}
