package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.util.logD

/**
 * Completion callback that logs once the UI has been presented.
 */
class UiPresentedCallback internal constructor() :
    LRCompletionHandlerCallback {


    /**
     * Ignores both success and error, so it logs even when presentation failed.
     */
    override fun onComplete(success: Boolean, error: Error?) {
        logD(
            this@UiPresentedCallback,
            "UI presented"
        )
    }
}
