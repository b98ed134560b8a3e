/*
 * Fills a LocalWeatherAdapter.MeteoBlockViewHolder from an inflated meteo block layout. inject
 * looks up the image, name, heading and message views in source through the Finder, requiring each
 * one, and casts them into the holder's fields; reset sets those four fields back to null.
 */
package com.jaldavia.app.localweather;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class LocalWeatherAdapter$MeteoBlockViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LocalWeatherAdapter.MeteoBlockViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.heading, "field 'heading'");
    target.heading = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message, "field 'message'");
    target.message = (android.widget.TextView) view;
  }

  public static void reset(LocalWeatherAdapter.MeteoBlockViewHolder target) {
    target.image = null;
    target.name = null;
    target.heading = null;
    target.message = null;
  }
}
