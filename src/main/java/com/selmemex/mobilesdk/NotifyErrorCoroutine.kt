package com.selmemex.mobilesdk

/**
 * @param error Error explaining what went wrong
 */
suspend fun SelmeMexSdk.notifyErrorCoroutine(error: Error) {
    // With no privacy manager callback registered, the error is dropped silently.
    privacyManagerCallback?.onError(error)
}
