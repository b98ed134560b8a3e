package com.selmemex.mobilesdk

/**
 * A Consent String Update callback handler.
 */
interface LRConsentStringUpdateCallback {
    /**
     * Called when the consent string has been updated.
     */
    fun onConsentStringUpdated(consentString: String)

    /**
     * Called when the consent string has been retrieved.
     */
    fun onConsentStringRetrieved(consentString: String)
}
