/*
 * Fills a LocalWeatherAdapter.SplashFlashViewHolder. inject finds the required icon, title and
 * alert views in source by id and casts them into the holder, and reset nulls the three fields.
 * The adapter runs inject twice per row, once on the splash half and once on the flash half.
 */
package com.jaldavia.app.localweather;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class LocalWeatherAdapter$SplashFlashViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LocalWeatherAdapter.SplashFlashViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_icon, "field 'icon'");
    target.icon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.button_title, "field 'title'");
    target.title = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.alert_text, "field 'alert'");
    target.alert = (android.widget.TextView) view;
  }

  public static void reset(LocalWeatherAdapter.SplashFlashViewHolder target) {
    target.icon = null;
    target.title = null;
    target.alert = null;
  }
}
