/*
 * Final SdkException subtype that only passes its nullable message on to the parent constructor.
 */
package com.selmemex.mobilesdk.consent3;

import org.jetbrains.annotations.Nullable;

public final class SdkValidationException extends SdkException {
  public SdkValidationException(@Nullable String message) {
    super(message);
  }
}
