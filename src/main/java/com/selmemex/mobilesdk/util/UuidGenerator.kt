/*
 * Returns a random version 4 UUID in its standard 36-character text form.
 */
package com.selmemex.mobilesdk.util

import java.util.UUID

object UuidGenerator {
  fun generate(): String = UUID.randomUUID().toString()
}
