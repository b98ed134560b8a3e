/*
 * Revokes all consent, tagged with the API origin, through whichever consent handlers SdkCore
 * holds. It then refreshes the consent wall's string and reports the outcome once through the
 * callback.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.model.EventOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun revokeConsent(
    callback: LRCompletionHandlerCallback
) {
    try {
        withContext(Dispatchers.Default) {
            SdkCore.consentHandler?.revokeAllConsent(EventOrigin.API)
            SdkCore.tcfConsentHandler?.revokeAllConsent(EventOrigin.API)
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
