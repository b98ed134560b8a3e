/*
 * Reports a deny-all click once revocation completes, by sending the SDK two events in a fixed
 * order.
 */
package com.selmemex.mobilesdk.ui.activity

import com.selmemex.mobilesdk.Error
import com.selmemex.mobilesdk.SelmeMexSdk
import com.selmemex.mobilesdk.events.LREvent
import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback

class DenyAllCallback: LRCompletionHandlerCallback {
    override fun onComplete(success: Boolean, error: Error?) {
        // Both events fire whatever success or error holds.
        SelmeMexSdk.handleEvent(LREvent.DENY_ALL_BUTTON_CLICKED)
        SelmeMexSdk.handleEvent(LREvent.USER_ACTION_COMPLETE)
    }
}
