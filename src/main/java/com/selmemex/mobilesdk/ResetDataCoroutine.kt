/*
 * Runs fetchSdkData on IO, then SdkCore.onSdkReady on the caller's context, then reinitSdk on IO.
 * The first exception stops the chain.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.util.logE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.resetData() {
    try {
        withContext(Dispatchers.IO) { fetchSdkData() }
        SdkCore.onSdkReady()
        withContext(Dispatchers.IO) { reinitSdk() }
    } catch (e: Exception) {
        logE(this, e.localizedMessage)
        // Failure goes to initCallback only if one is set, with a fallback message when the
        // exception has none.
        SdkCore.initCallback?.onComplete(false, Error(e.localizedMessage ?: "Unknown error occurred!"))
    }
}
