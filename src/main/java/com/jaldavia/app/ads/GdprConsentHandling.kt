/*
 * Keeps the app's GDPR consent state in file-level flags and wraps the privacy SDK behind plain
 * functions for ads and analytics. whenInitialized starts the SDK on first use and queues
 * callbacks until its completion handler reports success. requestConsentUpdate opens the consent
 * dialog, or marks an update as pending that the completion handler replays. The consent queries
 * read the SDK's purpose lists on each call, and most of them assume initialization has finished.
 */
package com.jaldavia.app.ads

import android.content.Context
import com.selmemex.mobilesdk.Error
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.PrivacySdk
import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.jaldavia.app.util.SettingsRepository
import org.json.JSONException
import timber.log.Timber
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Callbacks from whenInitialized that wait for the SDK to start; the completion handler runs them
 * once and then empties the list.
 */
private val pendingCallbacks = mutableListOf<() -> Unit>()

private var initialized = false
/**
 * Set when a consent update is asked for before the SDK is ready.
 */
private var updatePending = false
/**
 * Set once the consent dialog is shown; Analytics reads it to tag events as "new" rather than
 * "old".
 */
private var updateInProgress = false

fun isUpdateInProgress(): Boolean = updateInProgress

/**
 * The TCF consent string that ad requests carry (Ads.addConsentParams), as the SDK stores it in
 * IABTCF_TCString. LRPrivacyManager.getConsentString() gives the SDK's language code instead.
 */
fun getConsentString(): String? = PrivacySdk.preferences?.getTcString()

fun getPendingCallbacks(): MutableList<() -> Unit> {
    return pendingCallbacks
}

fun isUpdatePending(): Boolean {
    return updatePending
}

fun setInitialized(value: Boolean) {
    initialized = value
}

fun setUpdatePending(value: Boolean) {
    updatePending = value
}

/**
 * Only purposes 1 through 10 all granted count as "full". For example, {1, 2, 3} gives "partial",
 * an empty list gives "no consent" and missing consent data gives "unknown".
 */
fun getConsentStatus(): String {
    val consentData: ConsentData? = LRPrivacyManager.getConsentData()
    return consentData?.let {
        when {
            it.purposesAllowed.containsAll(listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)) -> "full"
            it.purposesAllowed.isEmpty() -> "no consent"
            else -> "partial"
        }
    } ?: "unknown"
}

/**
 * True when purpose 1 is granted but purposes 1, 3 and 4 are not all covered. For example, consent
 * {1} with no legitimate interest gives true, while {1, 3} plus legitimate interest {4} gives
 * false.
 */
fun hasNonPersonalizedAdsConsent(): Boolean {
    val consentData: ConsentData? = LRPrivacyManager.getConsentData()
    val personalizeAdsPresent = consentData?.purposesAllowed?.contains(1) ?: false
    val containsCombinedConsent = hasCombinedConsent()
    return personalizeAdsPresent && containsCombinedConsent.not()
}

/**
 * Purposes granted by consent or by legitimate interest both count toward the required set {1, 3,
 * 4}.
 */
fun hasCombinedConsent(): Boolean {
    val consentData: ConsentData? = LRPrivacyManager.getConsentData()
    return consentData?.let {
        val purposes = it.purposesAllowed
                .union(it.purposesLegIntAllowed)
        purposes.containsAll(listOf(1, 3, 4))
    } ?: false
}

/**
 * If the SDK finishes starting during the initialize call, the callback runs at once; otherwise it
 * waits in pendingCallbacks.
 */
fun whenInitialized(context: Context, callback: () -> Unit) {
    if (!initialized)
        initialize(context)

    if (initialized)
        callback()
    else
        pendingCallbacks.add(callback)
}

private fun initialize(context: Context) {
    // load fallback configuration file from assets, if available
    val fallbackConfig = loadFallbackConfig(context)

    val configuration = Configuration(fallbackConfig)

    val instance = LRPrivacyManager
    // The fallback asset becomes the SDK configuration, and the consent language follows the
    // device locale's language code.
    instance.configure(LRPrivacyManagerConfig("YOUR_SELMEMEX_APP_ID", configuration))
    val locale = Locale.getDefault()
    val localeCode = locale.language
    instance.setConsentCode(localeCode)
    instance.initialize(context, object : LRCompletionHandlerCallback {
        override fun onComplete(success: Boolean, error: Error?) {
            // Queued callbacks read consent data, so they run only after a successful start; a
            // failed one (e.g. the licence check refused) leaves the app without consent. Clearing
            // after the loop keeps them from running a second time.
            setInitialized(success)
            if (success) getPendingCallbacks().forEach { it.invoke() }
            getPendingCallbacks().clear()

            // The pending update is replayed even after a failed start. In that case
            // requestConsentUpdate finds the SDK not initialized and sets the flag again.
            if (isUpdatePending()) {
                setUpdatePending(false)
                requestConsentUpdate()
            }
        }
    })
}

/**
 * Returns the asset's raw bytes for the SDK configuration, or null when the file can't be read, so
 * the SDK then starts without a fallback.
 */
private fun loadFallbackConfig(context: Context): ByteArray? {
    return try {
        val assetManager = context.resources.assets
        val buffer = assetManager.open("gdpr-mobile-selmemex.json").use { inputStream ->
            ByteArray(inputStream.available()).also { inputStream.read(it) }
        }
        Timber.d("Prepared fallback configuration")
        return buffer
    } catch (ioe: IOException) {
        Timber.d(ioe, "Loading fallback configuration file from assets failed")
        null
    } catch (je: JSONException) {
        Timber.d(je, "Fallback configuration file is not a valid JSON")
        null
    }
}

/**
 * Before initialization this only records the request, and the initialize completion handler
 * replays it.
 */
fun requestConsentUpdate() {
    if (initialized) {
        updateInProgress = true
        LRPrivacyManager.showPrivacyManager(object : LRCompletionHandlerCallback {
            override fun onComplete(success: Boolean, error: Error?) {
                if (!success) Timber.e(error?.message)
            }
        })
    } else {
        updatePending = true
    }
}

/**
 * Check if we should ask for the user's consent. We should rate limit re-asking for consent to
 * once every 5 days.
 *
 * This call is synchronous and should only be called from [whenInitialized].
 */
fun shouldAskForConsent(): Boolean {
    if (!initialized) {
        throw IllegalStateException("Selmemex not initialized yet!")
    }
    // The date five days ago at the current time. For example, on the 10th a last-asked date of
    // the 4th allows asking, but one on the 6th does not.
    val askIfBefore = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -5)
    }.time
    val canAskAgain = SettingsRepository.lastCookiesAskedDate.before(askIfBefore)
    if (!canAskAgain) {
        Timber.d("Don't ask yet!")
        return false
    }

    val consentData: ConsentData? = LRPrivacyManager.getConsentData()
    return consentData?.let {
        val purposes = it.purposesAllowed
                .union(it.purposesLegIntAllowed)
        // Purpose 1 must be consented, and purposes 2, 7, 9 and 10 may come from either consent or
        // legitimate interest. When they are not all present, the current time is saved, which
        // starts a new five-day wait.
        if (it.purposesAllowed.contains(1) && purposes.containsAll(setOf(2, 7, 9, 10))) {
            return false
        } else {
            SettingsRepository.setLastCookiesAskedDate(Date())
            return true
        }
    } ?: false
}
