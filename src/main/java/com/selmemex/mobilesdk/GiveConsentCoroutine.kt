/*
 * Pushes consent data, tagged as API-originated, to each handler that is set, on the main
 * dispatcher, then reports the outcome through the completion callback.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SelmeMexSdk.giveConsentCoroutine(
    consentData: ConsentData,
    callback: LRCompletionHandlerCallback
) {
    try {
        withContext(Dispatchers.Main) {
            consentHandler?.onConsentChanged(consentData, EventOrigin.API)
            tcfConsentHandler?.onConsentChanged(
                consentData,
                EventOrigin.API
            )
            consentWallHandler?.updateConsentData(
                consentData
            )
        }
        callback.onComplete(true, null)
    } catch (e: Exception) {
        // An exception thrown by any handler skips the handlers after it and is reported as
        // failure with its message.
        callback.onComplete(
            false,
            Error("Not able to give consent, error occurred ${e.localizedMessage}.")
        )
    }
}
