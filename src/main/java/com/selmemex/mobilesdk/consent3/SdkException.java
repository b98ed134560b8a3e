/*
 * Unchecked base exception with a nullable message, extended by the network and validation
 * exceptions.
 */
package com.selmemex.mobilesdk.consent3;

import org.jetbrains.annotations.Nullable;

public class SdkException extends RuntimeException {
  public SdkException(@Nullable String message) {
    super(message);
  }
}
