/*
 * Callback reporting whether an operation succeeded, with an optional error.
 */
package com.selmemex.mobilesdk.lrcallbacks

import com.selmemex.mobilesdk.Error

interface LRCompletionHandlerCallback {
    fun onComplete(success: Boolean, error: Error?)
}
