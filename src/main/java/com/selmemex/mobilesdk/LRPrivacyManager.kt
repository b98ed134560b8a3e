package com.selmemex.mobilesdk

import android.content.Context
import com.selmemex.mobilesdk.events.LRPrivacyManagerCallback
import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.lrcallbacks.LRConfigurationCallback
import com.selmemex.mobilesdk.lrcallbacks.LRGlobalVendorListCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.configuration.PublisherConfiguration

/**
 * Stateless facade over SelmeMexSdk. Each member is a single expression that forwards to one
 * SelmeMexSdk call. Return values, nullability and threading are exactly those of that call, so
 * behaviour changes belong in SelmeMexSdk. Client code calls this object directly, so keep its
 * signatures stable. Call configure and initialize before members that read configuration or
 * consent data.
 */
object LRPrivacyManager {

    /**
     * Configures the privacy manager.
     *
     * @param lrConfiguration defines LRPrivacyManagerConfig appId and fallback configuration.
     */
    fun configure(lrConfiguration: LRPrivacyManagerConfig) =
        SelmeMexSdk.configure(lrConfiguration)

    /**
     * @return consent string as string
     */
    fun getConsentString() = SelmeMexSdk.locale

    /**
     * @return string or null
     */
    fun getConsentStringSecondary() = SelmeMexSdk.auditId

    /**
     * Fetches configuration
     *
     * @param callback will receive configuration
     */
    fun fetchConfiguration(callback: LRConfigurationCallback) =
        SelmeMexSdk.getConfiguration(callback)

    /**
     * Returns ConsentData for a user, or null.
     */
    fun getConsentData() = SelmeMexSdk.consentData

    /**
     * Fetches global vendor list
     *
     * @param callback will receive global vendor list
     */
    fun fetchVendorList(callback: LRGlobalVendorListCallback) =
        SelmeMexSdk.getGlobalVendorList(callback)

    /**
     * Fetches publisher configuration
     *
     * @return publisher configuration
     */
    fun getPublisherConfiguration() = SelmeMexSdk.publisherConfiguration

    /**
     * Returns the purpose one treatment status.
     */
    fun isReady() = SelmeMexSdk.isPurposeOneTreatment

    /**
     * Initialize Privacy Manager
     *
     * @param context
     * @param lrCompletionHandlerCallback delivers result: success or error callback
     */
    fun initialize(context: Context, lrCompletionHandlerCallback: LRCompletionHandlerCallback) =
        SelmeMexSdk.initialize(context, lrCompletionHandlerCallback)

    /**
     * Shows the privacy manager UI.
     *
     * @param callback will receive flow result
     */
    fun showPrivacyManager(callback: LRCompletionHandlerCallback) =
        SelmeMexSdk.showConsentUi(callback)

    /**
     * Resets consent and regenerates the Audit ID.
     */
    fun resetConsent() = SelmeMexSdk.resetAuditId()

    /**
     * Method that set LRPrivacyManagerCallback to the client code
     */
    fun addListener(callback: LRPrivacyManagerCallback) = SelmeMexSdk.setPrivacyManagerCallback(callback)

    /**
     * Method that sets language code
     * @param code - language code string
     */
    fun setConsentCode(code: String) = SelmeMexSdk.setLanguageCode(code)
}
