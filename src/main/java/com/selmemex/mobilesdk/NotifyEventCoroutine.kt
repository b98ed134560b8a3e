/*
 * Passes the event to the privacy manager callback, if set.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.events.LREvent

suspend fun SelmeMexSdk.notifyEventCoroutine(event: LREvent) {
    privacyManagerCallback?.onEvent(event)
}
