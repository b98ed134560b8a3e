/*
 * Binds FlashFragment's views through a ButterKnife finder. inject fills the map-fragment fields
 * through MapFragment's injector first, then the two layer checkboxes, the flash button and the
 * banner container. reset clears them in the same order.
 */
package com.jaldavia.app.flash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.jaldavia.app.R;
import com.jaldavia.app.maps.MapFragment$$ViewInjector;

public class FlashFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.flash.FlashFragment target, Object source) {
    MapFragment$$ViewInjector.inject(finder, target, source);
    View view;
    // The last argument names the field in the finder's error when the view cannot be found.
    view = finder.findRequiredView(source, R.id.toggle_clouds, "field 'mToggleClouds'");
    target.mToggleClouds = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.toggle_radar, "field 'mToggleRadar'");
    target.mToggleRadar = (CheckBox) view;
    target.mFlashButton = finder.findRequiredView(source, R.id.flash_button, "field 'mFlashButton'");
    target.mBannerContainer = (ViewGroup) finder.findRequiredView(source, R.id.banner_container, "field 'mBannerContainer'");
  }
  /**
   * Nulls every field that inject set, parent fields included.
   */
  public static void reset(com.jaldavia.app.flash.FlashFragment target) {
    MapFragment$$ViewInjector.reset(target);
    target.mToggleClouds = null;
    target.mToggleRadar = null;
    target.mFlashButton = null;
    target.mBannerContainer = null;
  }
}
