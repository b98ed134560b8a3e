/*
 * Pushes consent data with a caller-chosen origin to each handler that is set, on the main
 * dispatcher, then reports the outcome through the completion callback.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SelmeMexSdk.giveConsentWithOriginCoroutine(
    consentData: ConsentData,
    origin: EventOrigin,
    callback: LRCompletionHandlerCallback
) {
    try {
        withContext(Dispatchers.Main) {
            consentHandler?.onConsentChanged(consentData, origin)
            tcfConsentHandler?.onConsentChanged(
                consentData,
                origin
            )
            consentWallHandler?.updateConsentData(
                consentData
            )
        }
        // Reached only after the main-dispatcher block returns, so every non-null handler has
        // already received the data.
        callback.onComplete(true, null)
    } catch (e: Exception) {
        callback.onComplete(
            false,
            Error("Not able to give consent, error occurred ${e.localizedMessage}.")
        )
    }
}
