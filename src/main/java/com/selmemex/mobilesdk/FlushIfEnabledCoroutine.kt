/*
 * Calls SdkCore.sendDauEvent only when SdkCore.needsDailyUpdate returns true.
 */
package com.selmemex.mobilesdk

internal suspend fun flushIfEnabled() {
    if (SdkCore.needsDailyUpdate()) {
        SdkCore.sendDauEvent()
    }
}
