/*
 * Binds and clears FlashHelpFragment's single image view for ButterKnife.
 */
package com.jaldavia.app.flash;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class FlashHelpFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.flash.FlashHelpFragment target, Object source) {
    target.mImage = finder.findRequiredView(source, R.id.image, "field 'mImage'");
  }
  public static void reset(com.jaldavia.app.flash.FlashHelpFragment target) {
    target.mImage = null;
  }
}
