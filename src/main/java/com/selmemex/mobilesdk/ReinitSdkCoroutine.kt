/*
 * Launches log sending, and stores in fetchJob a second job that sends the DAU event when
 * needsDailyUpdate returns true.
 */
package com.selmemex.mobilesdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun CoroutineScope.reinitSdk(): Unit = with(SdkCore) {
    launch { database?.sendLogs() }

    fetchJob = launch {
        if (!needsDailyUpdate()) return@launch

        val tcString = preferences?.getTcString()
        // No TC string stored yet: wait before sending the event
        if (tcString.isNullOrEmpty()) {
            delay(15 * 1000)
        }
        // Skips the event if the job was cancelled before this point.
        if (isActive) {
            sendDauEvent()
        }
    }
}
