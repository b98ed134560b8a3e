/*
 * Asks Clock to sync time; an IOException is only logged as a warning and never reaches the
 * caller.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.time.Clock
import com.selmemex.mobilesdk.util.logW
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.syncNtpTimeCoroutine() {
    try {
        Clock.syncTime()
    } catch (e: IOException) {
        logW(
            this@syncNtpTimeCoroutine,
            "NTP error occurred, device time will be used."
        )
    }
}
