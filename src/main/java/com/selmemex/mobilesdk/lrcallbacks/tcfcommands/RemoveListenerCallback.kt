/*
 * Callback reporting whether removing a TCF listener succeeded or not.
 */
package com.selmemex.mobilesdk.lrcallbacks.tcfcommands

interface RemoveListenerCallback {
    fun onRemoveListener(success: Boolean)
}
