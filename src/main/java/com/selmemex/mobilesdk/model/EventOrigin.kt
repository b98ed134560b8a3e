package com.selmemex.mobilesdk.model

/**
 * Where a consent change came from: the public API or the privacy manager UI.
 */
enum class EventOrigin {
    API,
    MANAGER,
}
