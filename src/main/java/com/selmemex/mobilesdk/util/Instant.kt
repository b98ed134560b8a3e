/*
 * Wraps a millisecond timestamp that only the companion can set. now() reads Clock.currentDate(),
 * and fromMillis() stores the given value.
 */
package com.selmemex.mobilesdk.util

import com.selmemex.mobilesdk.time.Clock
import kotlin.jvm.JvmStatic

class Instant {

    var millis: Long = 0
        private set

    companion object {
        @JvmStatic
        fun now(): Instant? = Instant().apply {
            millis = Clock.currentDate().time
        }

        @JvmStatic
        internal fun fromMillis(l: Long): Instant = Instant().apply {
            millis = l
        }
    }
}
