/*
 * Binds and unbinds the four day-part section views of a DayForecastView. inject looks up each one
 * by resource id through the ButterKnife finder and casts it into the matching field; reset sets
 * all four fields back to null.
 */
package com.jaldavia.app.widget;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class DayForecastView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.widget.DayForecastView target, Object source) {
    View view;
    // The field name is passed as the description so that a failed required lookup can name the
    // missing view.
    view = finder.findRequiredView(source, R.id.section1, "field 'mSection1'");
    target.mSection1 = (com.jaldavia.app.widget.DayPartForecastView) view;
    view = finder.findRequiredView(source, R.id.section2, "field 'mSection2'");
    target.mSection2 = (com.jaldavia.app.widget.DayPartForecastView) view;
    view = finder.findRequiredView(source, R.id.section3, "field 'mSection3'");
    target.mSection3 = (com.jaldavia.app.widget.DayPartForecastView) view;
    view = finder.findRequiredView(source, R.id.section4, "field 'mSection4'");
    target.mSection4 = (com.jaldavia.app.widget.DayPartForecastView) view;
  }

  public static void reset(com.jaldavia.app.widget.DayForecastView target) {
    target.mSection1 = null;
    target.mSection2 = null;
    target.mSection3 = null;
    target.mSection4 = null;
  }
}
