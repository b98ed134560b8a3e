package com.selmemex.mobilesdk.events

import com.selmemex.mobilesdk.Error

/**
 * Receives consent events and errors raised by the privacy manager.
 */
interface LRPrivacyManagerCallback {
    /**
     * Invokes when a Consent Event occurs
     * @property onEvent
     * @param consentEvent
     */
    fun onEvent(consentEvent: LREvent)

    /**
     * Invokes when an Error occurs
     * @property onError
     * @param error
     */
    fun onError(error: Error)

    /**
     * Invokes when the TCF event status changes (tcloaded, cmpuishown, useractioncomplete).
     * Optional: the default does nothing.
     * @param eventStatus name of the EventStatus
     */
    fun onEventStatus(eventStatus: String) {}
}
