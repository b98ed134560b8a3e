package com.selmemex.mobilesdk

/**
 * An error reported by the SDK, carrying a descriptive message.
 */
data class Error(val message: String)
