/*
 * Binds the six views of the current-weather page into an ActualViewHolder: inject looks up each
 * id in the source view through findRequiredView, which fails when the id is absent, and casts it
 * to the holder field's type. reset nulls every field so the holder no longer refers to the old
 * views.
 */
package com.jaldavia.app.localweather;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class ActualPagerAdapter$ActualViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final ActualPagerAdapter.ActualViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.obs_date_time, "field 'dateTime'");
        // Each cast throws ClassCastException if the layout declares a different widget type for
        // that id.
        target.dateTime = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.obs_humidity_sight, "field 'details'");
        target.details = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
        target.icon = (android.widget.ImageView) view;
        view = finder.findRequiredView(source, R.id.windDirection, "field 'windDirection'");
        target.windDirection = (android.widget.ImageView) view;
        view = finder.findRequiredView(source, R.id.wind, "field 'wind'");
        target.wind = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.degrees, "field 'degrees'");
        target.degrees = (android.widget.TextView) view;
    }

    public static void reset(ActualPagerAdapter.ActualViewHolder target) {
        target.dateTime = null;
        target.details = null;
        target.icon = null;
        target.windDirection = null;
        target.wind = null;
        target.degrees = null;
    }
}
