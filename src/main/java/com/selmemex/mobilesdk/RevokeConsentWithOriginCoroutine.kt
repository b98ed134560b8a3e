/*
 * Works like revokeConsent, but the caller chooses the EventOrigin passed to both handlers.
 * Handlers that are null are skipped, and the callback gets exactly one result.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.model.EventOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun revokeConsentWithOrigin(
    origin: EventOrigin,
    callback: LRCompletionHandlerCallback
) {
    try {
        withContext(Dispatchers.Default) {
            SdkCore.consentHandler?.revokeAllConsent(origin)
            SdkCore.tcfConsentHandler?.revokeAllConsent(origin)
            val consentWallHandler = SdkCore.consentWallHandler
                ?: return@withContext null
            consentWallHandler.refreshAcString()
        }
        callback.onComplete(true, null)
    } catch (e: Exception) {
        callback.onComplete(
            false,
            Error("Not able to revoke consent, error occurred ${e.localizedMessage}.")
        )
    }
}
