/*
 * Binds the astronomy page's sun dial, four moon phase lines and day length text into an
 * AstroViewHolder. Each lookup uses findRequiredView, so the layout must contain all six ids, and
 * reset nulls every field again. The order phase1 to phase4 matters because ActualPagerAdapter
 * fills them in sorted date order.
 */
package com.jaldavia.app.localweather;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;
import com.jaldavia.app.widget.SunDialView;

public class ActualPagerAdapter$AstroViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final ActualPagerAdapter.AstroViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.sun_dial, "field 'dial'");
        // The sun_dial view must be a SunDialView or this cast throws.
        target.dial = (SunDialView) view;
        view = finder.findRequiredView(source, R.id.moon_phase_1, "field 'phase1'");
        target.phase1 = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.moon_phase_2, "field 'phase2'");
        target.phase2 = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.moon_phase_3, "field 'phase3'");
        target.phase3 = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.moon_phase_4, "field 'phase4'");
        target.phase4 = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.day_length, "field 'dayLength'");
        target.dayLength = (android.widget.TextView) view;
    }

    public static void reset(ActualPagerAdapter.AstroViewHolder target) {
        target.dial = null;
        target.phase1 = null;
        target.phase2 = null;
        target.phase3 = null;
        target.phase4 = null;
        target.dayLength = null;
    }
}
