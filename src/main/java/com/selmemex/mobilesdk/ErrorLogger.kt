package com.selmemex.mobilesdk

/**
 * CMP states of the SDK and its UI (TCF cmpStatus/displayStatus); callers use the names.
 */
enum class ErrorLogger {
    STUB,
    LOADING,
    LOADED,
    ERROR,
    VISIBLE,
    HIDDEN,
    DISABLED,
}
