package com.selmemex.mobilesdk.model

/**
 * Consent level of the stored consent strings, reported with the daily-active-users log.
 */
enum class ConsentRatesEvent {
    FULL_CONSENT,
    PARTIAL_CONSENT,
    NO_CONSENT,
    UNKNOWN,
    GDPR_NOT_APPLIED,
}
