package com.selmemex.mobilesdk

/**
 * TCF event statuses passed to LRPrivacyManagerCallback.onEventStatus.
 */
enum class EventStatus {
    TC_LOADED,
    CMP_UI_SHOWN,
    USER_ACTION_COMPLETE,
}
