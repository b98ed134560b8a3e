/*
 * Packs an image and a text resource id into a Bundle and attaches it to a new IntroImageFragment;
 * applyArguments reads the same keys back when that fragment is created, so the key names must
 * match on both sides.
 */
package com.jaldavia.app.intro;

import android.os.Bundle;

public final class IntroImageFragmentBuilder {
  private final Bundle args;

  public IntroImageFragmentBuilder(int image, int text) {
    args = new Bundle();
    args.putInt("image", image);
    args.putInt("text", text);
  }

  static final void applyArguments(IntroImageFragment target) {
    final android.os.Bundle args = target.getArguments();
    if (args == null) {
      throw new java.lang.IllegalStateException("No arguments set");
    }
    // containsKey is checked because getInt returns 0 for a missing key, which could not be told
    // apart from a stored 0.
    if (!args.containsKey("image")) {
      throw new java.lang.IllegalStateException("required argument image is not set");
    }
    target.imageRes = args.getInt("image");
    if (!args.containsKey("text")) {
      throw new java.lang.IllegalStateException("required argument text is not set");
    }
    target.textRes = args.getInt("text");
  }

  public static IntroImageFragment create(int image, int text) {
    return (new IntroImageFragmentBuilder(image, text)).build();
  }

  public IntroImageFragment build() {
    final IntroImageFragment fragment = new IntroImageFragment();
    fragment.setArguments(this.args);
    return fragment;
  }
}
