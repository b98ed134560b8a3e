/*
 * Creates EditFavoritesFragment instances that carry the allowDeletion flag in their argument
 * bundle. It also reads the flag back into the fragment, which calls injectArguments from
 * onCreate.
 */
package com.jaldavia.app.settings;

import android.os.Bundle;

public final class EditFavoritesFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  public EditFavoritesFragmentBuilder(boolean allowDeletion) {
    mArguments.putBoolean("allowDeletion", allowDeletion);
  }

  /**
   * Throws IllegalStateException when the fragment has no arguments or lacks the allowDeletion
   * key, so a fragment built without this class cannot start.
   */
  static final void injectArguments(EditFavoritesFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("allowDeletion")) {
      throw new IllegalStateException("required argument allowDeletion is not set");
    }
    fragment.allowDeletion = args.getBoolean("allowDeletion");
  }

  @SuppressWarnings("deprecation")
  public static EditFavoritesFragment newInstance(boolean allowDeletion) {
    return new EditFavoritesFragmentBuilder(allowDeletion).build();
  }

  public EditFavoritesFragment build() {
    EditFavoritesFragment fragment = new EditFavoritesFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
