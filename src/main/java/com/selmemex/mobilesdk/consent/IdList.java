/*
 * Holds one fixed list of the integers 1 to 4, shared through the single INSTANCE; getIds returns
 * that same list each call.
 */
package com.selmemex.mobilesdk.consent;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class IdList {
  public static final IdList INSTANCE = new IdList();

  @NotNull
  private static final List<Integer> ids = CollectionsKt.listOf(new Integer[]{1, 2, 3, 4});

  private IdList() {
  }

  @NotNull
  public final List<Integer> getIds() {
    return ids;
  }
}
