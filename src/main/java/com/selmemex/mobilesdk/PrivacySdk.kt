/*
 * Serves as the single entry point of a consent-management SDK: an app calls configure to store
 * its settings and initialize to build the services and start up. initComponents creates each
 * service only while its field is null, and the configuration service is built from config, so
 * configure must run before the first initialize. runStartupTasks then loads configuration and
 * vendor data on the main dispatcher, sets the GDPR-applies flag from geoTargeting and
 * geolocation, and ends in onSdkReady, which sets isReady and decides whether the consent UI comes
 * back. The public consent and query calls refuse to act until isReady is true. handleEvent
 * forwards events to the registered LRPrivacyManagerCallback and keeps the sdkState, uiState and
 * eventState strings current.
 */
package com.selmemex.mobilesdk

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import com.selmemex.mobilesdk.assets.ConfigurationStorage
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.assets.VendorListLoader
import com.selmemex.mobilesdk.consent.AcStringGenerator
import com.selmemex.mobilesdk.consent.ConsentProcessor
import com.selmemex.mobilesdk.consent2.DauLogUploader
import com.selmemex.mobilesdk.consent3.ConsentStringEncoder
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.events.LREvent
import com.selmemex.mobilesdk.events.LRPrivacyManagerCallback
import com.selmemex.mobilesdk.geolocation.GeolocationService
import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.lrcallbacks.LRConfigurationCallback
import com.selmemex.mobilesdk.lrcallbacks.LRGlobalVendorListCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.Geolocation
import com.selmemex.mobilesdk.model.configuration.PublisherConfiguration
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.time.Clock
import com.selmemex.mobilesdk.translation.TranslationRepository
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import com.selmemex.mobilesdk.util.ConsentDataMapper
import com.selmemex.mobilesdk.util.LogcatHandler
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import com.selmemex.mobilesdk.util.logI
import com.selmemex.mobilesdk.vendor.VendorListFetcher
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * All state lives in this one process-wide object, so a second initialize reuses every service
 * that is already built.
 */
object PrivacySdk {
    // Properties
    private var config: LRPrivacyManagerConfig? = null

    /**
     * Read from preferences on every access, so it is null until initialize has created
     * preferences and it changes as soon as resetAuditId writes a new id.
     */
    val auditId: String?
        get() = preferences?.getAuditId()

    /**
     * Built anew on each read from the decoded consent of both managers plus the current
     * configuration; nothing is cached here.
     */
    val consentData: ConsentData?
        get() = ConsentDataMapper.createConsentData(
            consentHandler?.getDecodedConsent(),
            tcfConsentHandler?.getDecodedConsent(),
            configService?.configuration,
        )

    val publisherConfiguration: PublisherConfiguration?
        get() = configService?.configuration?.consentDataConfig?.publisher

    /**
     * False while no configuration is loaded.
     */
    val isPurposeOneTreatment: Boolean
        get() = configService?.configuration?.purposeOneTreatment ?: false

    /**
     * Recomputed on each read, so it follows later setLanguageCode calls and configuration
     * refreshes.
     */
    val locale: String
        get() = resolveLanguage()

    // Internal state
    var appContext: Context? = null
        private set
    /**
     * Only onSdkReady sets this, to true, and nothing here sets it back; showConsentUi,
     * giveConsent, revokeAll, getConfiguration and getGlobalVendorList check it first.
     */
    var isReady: Boolean = false
        private set

    // Callbacks
    internal var privacyManagerCallback: LRPrivacyManagerCallback? = null
    /**
     * Completed with true at the end of onSdkReady, or with false when startup throws
     * IllegalArgumentException.
     */
    internal var initCallback: LRCompletionHandlerCallback? = null
    var isUiPresented: Boolean = false
    private var consentStringCallback: LRConsentStringUpdateCallback? = null

    // Services
    internal var vendorListRepository: TranslationRepository? = null
    internal var globalVendorService: VendorListUpdater? = null
    internal var configService: ConfigurationFetcher? = null
    internal var database: PrivacyRepository? = null
    internal var preferences: ConsentPreferences? = null
    private var secureStore: VendorListLoader? = null

    /**
     * Built with false as its first argument, while tcfConsentHandler below gets true; both share
     * the same database, vendor service, preferences and configuration service.
     */
    internal var consentHandler: ConsentManager? = null
    internal var tcfConsentHandler: ConsentManager? = null

    internal var consentWallHandler: ConsentProcessor? = null

    /**
     * Copied from geoTargeting in resolveGeoLocation; null there means no geoTargeting rule was
     * configured.
     */
    private var allCountries: Boolean? = null
    private var languageCode: String? = null
    var fetchJob: Job? = null
    /**
     * Holds the name of an ErrorLogger constant: handleEvent moves it through STUB, LOADING and
     * LOADED, and reportError sets ERROR.
     */
    var sdkState: String = ErrorLogger.STUB.name
        private set
    /**
     * Null until an event sets VISIBLE, HIDDEN or DISABLED.
     */
    var uiState: String? = null
        private set
    var eventState: String? = null
        private set
    // --- Init & Ready ---

    fun initialize(context: Context, lrCompletionHandlerCallback: LRCompletionHandlerCallback) {
        logI("Privacy SDK is initializing...")
        // LOADING is sent before appContext exists, so only a callback registered earlier through
        // setPrivacyManagerCallback receives it.
        handleEvent(LREvent.LOADING)
        // Keeping the application context rather than the caller's context stops the singleton
        // from holding an Activity.
        appContext = context.applicationContext
        initCallback = lrCompletionHandlerCallback
        // Components must exist before the startup tasks, which read preferences and the
        // configuration service.
        initComponents()
        runStartupTasks()
        registerBackgroundObserver()
    }

    fun configure(lrConfiguration: LRPrivacyManagerConfig) {
        LogcatHandler.installAsRootHandler()
        config = lrConfiguration
        // Puts sdkState back to the STUB name.
        handleEvent(LREvent.STUB)
        logI("Privacy SDK configured successfully.")
    }

    /**
     * Hands preferences to IdentifierGenerator and then emits AUDIT_ID_CHANGED so listeners learn
     * of the new id.
     */
    private fun generateAuditId() {
        IdentifierGenerator().generateId(preferences)
        handleEvent(LREvent.AUDIT_ID_CHANGED)
        logD("Audit id generated.")
    }

    /**
     * Has no isReady check; before initialize, preferences is still null when passed on.
     */
    fun resetAuditId() {
        generateAuditId()
    }

    private val backgroundObserver = LRBackgroundObserver()

    private fun registerBackgroundObserver() {
        // Removing before adding leaves exactly one registration of this observer however often
        // initialize runs.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(backgroundObserver)
        ProcessLifecycleOwner.get().lifecycle.addObserver(backgroundObserver)
    }

    /**
     * Construction order matters: preferences, database and secureStore come first because the
     * vendor, configuration and consent services take them as constructor arguments.
     */
    private fun initComponents() {
        if (preferences == null) {
            preferences =
                ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(appContext))
        }
        if (database == null) {
            // appContext!! is safe to reach only after initialize has assigned it.
            database = PrivacyRepository(appContext!!)
        }
        if (secureStore == null) {
            secureStore = VendorListLoader(appContext!!)
        }
        if (vendorListRepository == null) {
            vendorListRepository =
                TranslationRepository(ApiServices("https://vendors.consent-platform.example/"), secureStore)
        }
        if (globalVendorService == null) {
            globalVendorService = VendorListUpdater(
                VendorListFetcher(ApiServices("https://vendors.consent-platform.example/")),
                database,
                secureStore,
            )
        }
        // The endpoint path embeds appId, so this service stays tied to the appId seen at first
        // initialize; a later configure does not rebuild it.
        if (configService == null) {
            configService =
                ConfigurationFetcher(
                    ApiServices("https://config.consent-platform.example/gdpr/" + config!!.appId + "/"),
                    preferences,
                    ConfigurationStorage(appContext!!),
                    config!!,
                )
        }
        if (consentHandler == null) {
            consentHandler = ConsentManager(
                false,
                consentStringCallback,
                database,
                globalVendorService,
                preferences,
                configService,
                ConsentStringEncoder(),
                ConsentStringParser(),
            )
        }
        if (tcfConsentHandler == null) {
            tcfConsentHandler = ConsentManager(
                true,
                consentStringCallback,
                database,
                globalVendorService,
                preferences,
                configService,
                ConsentStringEncoder(),
                ConsentStringParser(),
            )
        }
        if (consentWallHandler == null) {
            consentWallHandler =
                ConsentProcessor(
                    globalVendorService,
                    preferences,
                    configService,
                    AcStringGenerator(),
                )
        }
    }

    // True when the last successful configuration validation is missing or older than seven days.
    private val isConsentExpired: Boolean
        get() {
            // Holds the epoch-millisecond string that fetchConfiguration stores after a successful
            // refresh.
            val timestampStr = preferences!!.getAppIdTime()
            return if (timestampStr == null || timestampStr.isEmpty()) {
                true
            } else {
                // A non-numeric stored value would throw NumberFormatException here.
                val lastValidationTime = timestampStr.toLong()
                val days = 7
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000, which still fits in an Int before
                // widening; with a stored value of 1,000,000,000,000 and a current time of
                // 1,000,700,000,000 the gap of 700,000,000 exceeds it, so consent counts as
                // expired.
                val intervalMs = (days * 24 * 60 * 60 * 1000).toLong()
                Clock.currentDate().time - lastValidationTime > intervalMs
            }
        }

    private fun runStartupTasks() {
        // Launched on the default dispatcher and not awaited, so expired-entry deletion can
        // overlap the startup fetches.
        cleanUpData()
        // A new audit id is made only when none is stored, so the id survives app restarts.
        if (preferences?.getAuditId().isNullOrEmpty()) generateAuditId()
        // Geolocation runs after the configuration (it needs geoTargeting), and onSdkReady runs
        // only once the fetches finish. resetData turns any exception into a failed completion.
        CoroutineScope(Dispatchers.Main).launch {
            // Only IllegalArgumentException is caught; any other exception escapes this coroutine.
            try {
                // resetData fetches configuration and vendor list, resolves geolocation, loads
                // translations and fills the vendor-list cache, then calls onSdkReady and starts
                // the log resend and daily-active-users job (fetchJob).
                resetData()
            } catch (e: IllegalArgumentException) {
                initCallback?.onComplete(false, Error(e.message.orEmpty()))
            }
        }
    }

    private fun reportError(e: Error) {
        // onError is posted to the main dispatcher, while sdkState changes at once, before the
        // callback runs.
        CoroutineScope(Dispatchers.Main).launch { privacyManagerCallback?.onError(e) }
        sdkState = ErrorLogger.ERROR.name
    }

    internal fun onSdkReady() {
        isReady = true
        // RedisplayPolicy decides from the configuration and stored preferences whether the
        // consent UI must be shown again.
        val shouldResurface = RedisplayPolicy.shouldDisplay(
            configService?.configuration,
            preferences!!,
        )
        logD("UI should be resurfaced value: $shouldResurface")
        if (privacyManagerCallback != null) {
            // TC_LOADED is emitted only when a callback is already registered.
            // TC_LOADED also requires a stored TC string and no pending resurface.
            if (preferences?.getTcString() != null && !shouldResurface) handleEvent(LREvent.TC_LOADED)
        }
        // LOADED is sent whether or not the UI is resurfaced.
        handleEvent(LREvent.LOADED)
        if (shouldResurface) {
            // With suppressUserInterface set, only SHOULD_PRESENT_CONSENT_WALL is sent and no
            // activity is started.
            val suppressUi = configService?.configuration?.suppressUserInterface == true
            if (suppressUi) handleEvent(LREvent.SHOULD_PRESENT_CONSENT_WALL) else {
                // A missing displayNotice counts as true; only an explicit false turns the
                // automatic UI into an event.
                val displayNotice = configService?.configuration?.displayNotice != false
                if (displayNotice) {
                    showConsentUi(object : LRCompletionHandlerCallback {
                        override fun onComplete(success: Boolean, error: Error?) {
                            // The result of presenting the UI needs no handling here.
                        }
                    })
                } else {
                    handleEvent(LREvent.SHOULD_PRESENT_CONSENT_WALL)
                }
            }
        } else {
            // DISABLED sets uiState when no resurface is needed.
            handleEvent(LREvent.DISABLED)
        }
        // The init callback fires only after all the readiness events above have been dispatched.
        initCallback?.onComplete(true, null)
    }

    /**
     * Returns without writing anything when countries or includeSelection is missing. With
     * includeSelection true and countries [DE, FR], a DE device gets GDPR applied and a US device
     * does not; with includeSelection false the list excludes, so DE gets false and US gets true.
     */
    private fun applyGeoTargeting(geolocation: Geolocation) {
        val configuredCountries =
            configService?.configuration?.geoTargeting?.countries ?: return
        val includeSelection =
            configService?.configuration?.geoTargeting?.includeSelection ?: return

        if (includeSelection) {
            if (configuredCountries.contains(geolocation.country)) setGdprApplies(true) else setGdprApplies(
                false,
            )
        } else {
            if (configuredCountries.contains(geolocation.country)) setGdprApplies(false) else setGdprApplies(
                true,
            )
        }
    }

    /**
     * Stored as 1 or 0 rather than as a boolean.
     */
    private fun setGdprApplies(gdprApplies: Boolean) {
        logD("GDPR applies is $gdprApplies")
        if (gdprApplies) {
            preferences?.setGdprApplies(1)
        } else {
            preferences?.setGdprApplies(0)
        }
    }

    private fun cleanUpData() {
        CoroutineScope(Dispatchers.Default).launch { database?.deleteExpiredEntries() }
    }

    internal suspend fun fetchGlobalVendorList(): Boolean? {
        logD("Fetching global vendor list...")
        // The updated flag is cleared before the fetch, so it stays false if the fetch does not
        // complete.
        preferences?.setGvlUpdated(false)
        // Returns null when the vendor service was never built.
        return globalVendorService?.fetchVendorListIfMissing()
    }

    suspend fun sendDauEvent() {
        // The uploader receives whatever vendor list is cached at the time of this call.
        val uploader = DauLogUploader(
            preferences,
            configService,
            database,
            globalVendorService?.getCachedVendorListValue(),
        )
        uploader.uploadDauLog(
            ApiServices("https://dau.consent-platform.example/kinesis/streams/"),
            preferences,
        )
    }

    /**
     * With languageCode "de-AT" and supportedLocales ["de"], the first two characters "de" match
     * and the full "de-AT" is returned. A one-character code skips the check, an unsupported code
     * is logged and falls back to defaultLocale, and "en" is used when the configuration or its
     * defaultLocale is missing.
     */
    fun resolveLanguage(): String {
        val configuration = configService?.configuration

        if (!languageCode.isNullOrBlank() && languageCode!!.length >= 2) {
            if (configuration?.supportedLocales?.let {
                    it.contains(languageCode!!) || it.contains(
                        languageCode!!.substring(
                            0,
                            2,
                        ),
                    )
                } == true
            ) {
                return languageCode!!
            }
            logE("Provided language($languageCode) not supported, falling back to default language.")
        }

        return configuration?.defaultLocale ?: "en"
    }

    /**
     * DAY_OF_YEAR is compared with the stored day: a stored 45 on day 46 gives true, and -1 means
     * no day was stored. With preferences null, null differs from any day, so the result is true.
     */
    fun needsDailyUpdate(): Boolean =
        preferences?.getDailyActiveUsers() == -1 ||
            preferences?.getDailyActiveUsers() != Calendar.getInstance()[Calendar.DAY_OF_YEAR]

    fun updateDataSilently() {
        logD("Updating data silently...")

        // Has no isReady check; an IllegalArgumentException is only logged here, not reported
        // through a callback.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Refetches configuration and vendor list, then translations, the vendor-list
                // cache, stored logs and the daily-active-users event.
                silentUpdateRoutine()
            } catch (e: IllegalArgumentException) {
                logE(e.message.orEmpty())
            }
        }
    }

    internal suspend fun resolveGeoLocation() {
        // Check if GDPR applies to all countries from configuration
        allCountries = configService?.configuration?.geoTargeting?.allCountries
        logD("GDPR applies from configuration(allCountries): $allCountries")
        // With no geoTargeting rule, the stored GDPR-applies value is left untouched.
        if (allCountries == null) return
        if (allCountries == true) {
            setGdprApplies(true)
        } else {
            // Fetch geolocation for restricted countries
            val service = GeolocationService(ApiServices("https://geo.consent-platform.example"))
            val geolocation = service.fetchGeolocation()
            if (geolocation != null) {
                logD("Your country and region is: $geolocation")
                applyGeoTargeting(geolocation)
            } else {
                // When geolocation cannot be fetched, GDPR is treated as applying.
                setGdprApplies(true)
            }
        }
    }

    fun handleEvent(event: LREvent) {
        // Every event goes to onEvent on the main dispatcher, while the state fields below change
        // at once, before that delivery.
        CoroutineScope(Dispatchers.Main).launch { privacyManagerCallback?.onEvent(event) }
        when (event) {
            LREvent.TC_LOADED -> {
                eventState = EventStatus.TC_LOADED.name
                CoroutineScope(Dispatchers.Main).launch {
                    privacyManagerCallback?.onEventStatus(EventStatus.TC_LOADED.name)
                    // The TCF listeners (__tcfapi addEventListener) hear of each event status.
                    notifyEventStatusCoroutineA()
                }
            }

            LREvent.CMP_UI_SHOWN -> {
                uiState = ErrorLogger.VISIBLE.name
                eventState = EventStatus.CMP_UI_SHOWN.name
                CoroutineScope(Dispatchers.Main).launch {
                    privacyManagerCallback?.onEventStatus(EventStatus.CMP_UI_SHOWN.name)
                    notifyEventStatusCoroutineB()
                }
            }

            LREvent.USER_ACTION_COMPLETE -> {
                // Completing a user action resets the resurface timestamps that RedisplayPolicy
                // reads; preferences!! requires initialize to have run.
                RedisplayPolicy.resetTimestamps(preferences!!)
                uiState = ErrorLogger.HIDDEN.name
                eventState = EventStatus.USER_ACTION_COMPLETE.name
                CoroutineScope(Dispatchers.Main).launch {
                    privacyManagerCallback?.onEventStatus(EventStatus.USER_ACTION_COMPLETE.name)
                    notifyEventStatusCoroutineC()
                }
            }

            LREvent.STUB -> {
                sdkState = ErrorLogger.STUB.name
            }

            LREvent.LOADING -> {
                sdkState = ErrorLogger.LOADING.name
            }

            LREvent.LOADED -> {
                sdkState = ErrorLogger.LOADED.name
            }

            LREvent.DISABLED -> {
                uiState = ErrorLogger.DISABLED.name
            }

            else -> {}
        }
    }

    fun setPrivacyManagerCallback(callback: LRPrivacyManagerCallback) {
        // Replaces any earlier callback; events sent before registration are not replayed.
        privacyManagerCallback = callback
    }

    fun showConsentUi(callback: LRCompletionHandlerCallback) {
        if (!isReady) {
            callback.onComplete(false, Error("Not able to present UI, until SDK is ready."))
            return
        }
        // isUiPresented is set here but not cleared in this object. A second call emits
        // USERINTERFACE_ALREADY_PRESENTED and completes the callback with failure.
        if (!isUiPresented) {
            isUiPresented = true
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            val intent = Intent(appContext, ParentHomeScreen::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            appContext!!.startActivity(intent)
            // CMP_UI_SHOWN and a successful completion follow right after startActivity, without
            // waiting for the activity to appear.
            handleEvent(LREvent.CMP_UI_SHOWN)
            callback.onComplete(true, null)
        } else {
            logI("UI already presented.")
            handleEvent(LREvent.USERINTERFACE_ALREADY_PRESENTED)
            callback.onComplete(false, Error("UI already presented."))
        }
    }

    fun giveConsent(
        callback: LRCompletionHandlerCallback,
        data: ConsentData?,
        eventOrigin: EventOrigin,
    ) {
        if (!isReady) {
            callback.onComplete(false, Error("Not able to give consent, until SDK is ready."))
            return
        }
        // The callback fires only after both managers have finished. Given choices also update the
        // additional-consent string (GiveConsentWithOriginCoroutine).
        CoroutineScope(Dispatchers.Main).launch {
            // When data is given, the whole job is handed to giveConsentWithOriginCoroutine, which
            // gets the callback; the two lines below only run with data null.
            if (data != null) return@launch giveConsentWithOriginCoroutine(data, eventOrigin, callback)
            consentHandler?.onConsentChanged(data, eventOrigin)
            tcfConsentHandler?.onConsentChanged(data, eventOrigin)
            callback.onComplete(true, null)
        }
    }

    fun giveConsentNoData(callback: LRCompletionHandlerCallback, eventOrigin: EventOrigin) {
        giveConsent(callback, null, eventOrigin)
    }

    /** Accept all from the UI: gives consent to everything, reports the button events, then completes callback. */
    fun acceptAll(callback: LRCompletionHandlerCallback, eventOrigin: EventOrigin) {
        // Both button events are emitted whatever success value arrives, including a failure from
        // the not-ready check.
        giveConsentNoData(object : LRCompletionHandlerCallback {
            override fun onComplete(success: Boolean, error: Error?) {
                handleEvent(LREvent.ACCEPT_ALL_BUTTON_CLICKED)
                handleEvent(LREvent.USER_ACTION_COMPLETE)
                callback.onComplete(success, error)
            }
        }, eventOrigin)
    }

    /** Deny all from the UI: revokes everything, reports the button events, then completes callback. */
    fun denyAll(callback: LRCompletionHandlerCallback, eventOrigin: EventOrigin) {
        // Same pattern as acceptAll, but built on revokeAll, so the deny events also fire after a
        // not-ready failure.
        revokeAll(object : LRCompletionHandlerCallback {
            override fun onComplete(success: Boolean, error: Error?) {
                handleEvent(LREvent.DENY_ALL_BUTTON_CLICKED)
                handleEvent(LREvent.USER_ACTION_COMPLETE)
                callback.onComplete(success, error)
            }
        }, eventOrigin)
    }

    /** Marks the consent UI as shown or gone; showConsentUi opens it again once it is gone. */
    fun setActive(active: Boolean) {
        // Passing false lets the next showConsentUi start the activity again.
        isUiPresented = active
    }

    fun getConfiguration(callback: LRConfigurationCallback) {
        if (!isReady) {
            // The not-ready error goes both to the registered privacy manager callback and to this
            // caller.
            reportError(Error("Configuration can not be fetched until SDK is ready."))
            callback.onConfiguration(
                null,
                Error("Configuration can not be fetched until SDK is ready."),
            )
            return
        }
        // Once ready, the configuration passed on can still be null if it never loaded.
        callback.onConfiguration(configService?.configuration, null)
    }

    fun getGlobalVendorList(callback: LRGlobalVendorListCallback) {
        if (!isReady) {
            reportError(Error("Error while fetching global vendor list. SDK not ready yet."))
            callback.onVendorList(
                null,
                Error("Error while fetching global vendor list. SDK not ready yet."),
            )
            return
        }
        callback.onVendorList(globalVendorService?.getCachedVendorListValue(), null)
    }

    fun setLanguageCode(code: String) {
        // No validation happens here; resolveLanguage checks the code against supportedLocales on
        // each read.
        languageCode = code
    }

    internal suspend fun fetchConfiguration() {
        // Cleared first, so the flag stays false if this fetch throws.
        preferences?.setConfigurationUpdated(false)
        if (config?.appId.isNullOrEmpty()) {
            reportError(Error("No appId provided!"))
            // Caught in runStartupTasks, where it becomes a failed init completion.
            throw IllegalArgumentException("No appId provided!")
        }
        logD("Fetching configuration...")
        // A missing configService counts as a failed refresh.
        val isRefreshed = (configService?.refreshConfiguration() == true)

        // A failed refresh is tolerated while the last successful validation is under seven days
        // old.
        if (!isRefreshed && isConsentExpired) {
            reportError(Error("Failed to validate. Provide valid appId!"))
            throw IllegalArgumentException("Failed to validate. Provide valid appId!")
        }

        LogcatHandler.setVerbose(configService?.configuration?.logging == true)
        logD("Fetching configuration successfully finished")
        // The timestamp is written only after a successful refresh, so the seven-day window runs
        // from the last success.
        if (isRefreshed) preferences?.setAppIdTime(Clock.currentDate().time.toString())
    }

    fun revokeAll(callback: LRCompletionHandlerCallback, eventOrigin: EventOrigin) {
        if (!isReady) {
            // Like giveConsent, fails at once with an error instead of waiting for readiness.
            callback.onComplete(false, Error("Not able to revoke all, until SDK is ready."))
            return
        }
        // RevokeConsentWithOriginCoroutine also refreshes the additional-consent string.
        CoroutineScope(Dispatchers.Main).launch { revokeConsentWithOrigin(eventOrigin, callback) }
    }
}
