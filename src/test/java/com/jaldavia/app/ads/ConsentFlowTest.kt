/*
 * Exercises the consent handling under Robolectric: the launcher, the cookie prompt, the menu and
 * the privacy manager screens, and the functions shouldAskForConsent, getConsentStatus and
 * requestConsentUpdate, with ad-request extras read back from Ads.createAdRequest. Each test
 * starts from the state that behindTheLicenceCheck sets up. Most tests then call initialize, which
 * waits for the SDK and drains the notice it opens on a first run. Consent is changed through
 * PrivacySdk calls wrapped in await, which blocks until the SDK reports success and then lets the
 * main looper settle. Started activities are read by draining Robolectric's queue, so each read
 * sees only the starts made since the previous read.
 */
package com.jaldavia.app.ads

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceManager
import billinghost.PlayBillingHost
import com.google.ads.mediation.admob.AdMobAdapter
import com.jaldavia.app.R
import com.jaldavia.app.WithStubServer
import com.jaldavia.app.consent.AskForCookiesActivity
import com.jaldavia.app.consent.SubscribeActivity
import com.jaldavia.app.menu.MenuActivity
import com.jaldavia.app.menu.MenuTest
import com.jaldavia.app.splash.GoogleMapsSplashActivity
import com.jaldavia.app.util.SettingsRepository
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.PrivacySdk
import com.selmemex.mobilesdk.model.configuration.Configuration
import org.json.JSONArray
import org.json.JSONObject
import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Date

/**
 * The app's consent flow through GdprConsentHandling, behind the SDK's licence check (a
 * validation stored one day ago, as the SDK stores it after a good answer).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConsentFlowTest : WithStubServer() {

    /**
     * Shared by the tests and helpers; the default preferences hold both the stored licence
     * validation and the IABTCF_TCString compared in adRequestsCarryTheConsentParameters.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun behindTheLicenceCheck() {
        // Resets the initialization flag, the pending-update flag and the queued callbacks, so
        // nothing left by an earlier test in the same process changes how this one starts.
        setInitialized(false)
        setUpdatePending(false)
        getPendingCallbacks().clear()
        // The value is a millisecond timestamp written as a string, one DAY (86,400,000 ms) before
        // now; commit writes it synchronously, so the SDK reads it on its first start.
        prefs.edit().putString("LR_appId", (System.currentTimeMillis() - DAY).toString()).commit()
        // Puts the last ask at the epoch, so the five-day spacing never keeps a test from asking
        // unless the test moves the date itself.
        SettingsRepository.setLastCookiesAskedDate(Date(0))
    }

    // Launcher, non-subscriber (billing unpaid), consent to ask: the cookie prompt opens, the date is recorded.
    @Test
    fun launcherAsksANonSubscriberForCookies() {
        initialize() // an earlier start: the user rejected all on the SDK's notice
        // The denial is stored first, so the later launcher start finds consent that was refused
        // rather than no consent data at all.
        await { PrivacySdk.denyAll(it, EventOrigin.MANAGER) }
        // Together with setInitialized(false), this makes the launcher below start the SDK again,
        // as a new app start would.
        forgetConsentSdk()
        setInitialized(false)
        PlayBillingHost.install(app) // the store, with no purchase
        Robolectric.buildActivity(GoogleMapsSplashActivity::class.java).setup()
        val opened = mutableListOf<String>()
        // started() consumes the queue, so each poll adds what it drained to opened; checking only
        // the latest batch could miss a prompt that was started in an earlier poll.
        waitFor { opened.addAll(started().map { it.component!!.className }); AskForCookiesActivity::class.java.name in opened }
        assertTrue(opened.toString(), AskForCookiesActivity::class.java.name in opened)
        // A date within the last 60 seconds shows that the launcher recorded this ask; before the
        // launch the date was still the epoch.
        assertTrue(System.currentTimeMillis() - SettingsRepository.lastCookiesAskedDate.time < 60_000)
    }

    // Where the licence check refuses (no validation stored), the launcher goes on without consent.
    @Test
    fun launcherGoesOnWithoutConsentWhenTheLicenceCheckRefuses() {
        // Removing the stored validation is what makes the licence check refuse; commit makes the
        // removal visible before the launcher starts.
        prefs.edit().remove("LR_appId").commit()
        PlayBillingHost.install(app)
        val crashes = mutableListOf<Throwable>()
        // The previous handler is kept so the finally block can restore it; crashes on any thread
        // are collected instead of ending the run, and the assertion below then lists them.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            Robolectric.buildActivity(GoogleMapsSplashActivity::class.java).setup()
            // The launcher has reacted to the refusal once the SDK reports the ERROR state; settle
            // then lets any follow-up work on the main looper run.
            waitFor { PrivacySdk.sdkState == com.selmemex.mobilesdk.ErrorLogger.ERROR.name }
            settle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // Besides not crashing, the launcher must not open the cookie prompt when the SDK could
        // not start.
        assertTrue(started().none { it.component?.className == AskForCookiesActivity::class.java.name })
    }

    // The prompt's buttons: adjust settings -> privacy manager, subscribe -> SubscribeActivity,
    // not now closes, accept all in the privacy manager closes the prompt, and the launcher does
    // not ask again after five days.
    @Test
    fun cookiePromptButtons() {
        initialize()
        val prompt = Robolectric.buildActivity(AskForCookiesActivity::class.java).setup().get()
        click(prompt, R.id.subscribe)
        // single() also fails if the subscribe button starts more than one activity.
        assertEquals(SubscribeActivity::class.java.name, started().single().component!!.className)

        // The adjust-settings button starts the privacy manager; privacyManagerIntent takes that
        // start from the queue so that the screen can be built with the same intent.
        click(prompt, R.id.adjustSettings)
        val pm = Robolectric.buildActivity(ParentHomeScreen::class.java, privacyManagerIntent()).setup().get()
        settle()
        click(pm, com.selmemex.mobilesdk.R.id.pmSecondTv) // "Accept all"
        // Accept all asks for confirmation in a dialog; only the dialog's OK button applies the
        // choice.
        click(ShadowDialog.getLatestDialog().findViewById(com.selmemex.mobilesdk.R.id.pmDialogOkBtn))
        // The prompt closes asynchronously after the privacy manager reports the accepted consent,
        // so the test polls instead of checking at once.
        waitFor { prompt.isFinishing }
        assertTrue("accept all closes the prompt", prompt.isFinishing)

        val second = Robolectric.buildActivity(AskForCookiesActivity::class.java).setup().get()
        click(second, R.id.notNow)
        assertTrue(second.isFinishing)

        forgetConsentSdk() // a later start, the last ask long ago
        setInitialized(false)
        PlayBillingHost.install(app)
        Robolectric.buildActivity(GoogleMapsSplashActivity::class.java).setup()
        var checked = false
        whenInitialized(app) { checked = true } // runs after the launcher's own check
        waitFor { checked }
        settle()
        // The last ask is still at the epoch, long past the five-day spacing, so the prompt stays
        // closed only because consent was accepted in the privacy manager.
        assertTrue(started().none { it.component?.className == AskForCookiesActivity::class.java.name })
        // The unchanged epoch date shows that this start recorded no new ask.
        assertEquals(Date(0), SettingsRepository.lastCookiesAskedDate)
    }

    // Launcher -> settings -> menu -> privacy opens the privacy manager, and again after the user left it.
    @Test
    fun privacyFromTheMenuOpensThePrivacyManagerEachTime() {
        // The menu intent is built before initialize, as the app builds it on the way from the
        // launcher to the menu.
        val menuIntent = MenuTest.menuFromTheLauncher(app)
        initialize()
        val menu = Robolectric.buildActivity(MenuActivity::class.java, menuIntent).setup().get()
        // Two taps in a row: the second checks that the privacy manager still opens after the user
        // has left the first one.
        repeat(2) {
            click(menu, R.id.privacy)
            val opened = started()
            // Each tap must start exactly the privacy manager and nothing else; the tap number in
            // the message shows which tap failed.
            assertEquals("tap ${it + 1}", listOf(ParentHomeScreen::class.java.name), opened.map { i -> i.component?.className })
            // Taking the screen through pause, stop and destroy stands in for the user leaving it
            // before the next tap.
            Robolectric.buildActivity(ParentHomeScreen::class.java, opened[0]).setup().pause().stop().destroy()
        }
    }

    // Ads.createAdRequest carries the TCF string and the personalised / non-personalised flags.
    @Test
    fun adRequestsCarryTheConsentParameters() {
        initialize()
        await { PrivacySdk.acceptAll(it, EventOrigin.MANAGER) }
        var extras = adExtras()
        // The ad request must carry the same TCF string that the SDK stored under the IAB key
        // IABTCF_TCString.
        assertEquals(prefs.getString("IABTCF_TCString", null), extras.getString("TCFconsent"))
        assertEquals("Yes", extras.getString("PersonalizedAds"))
        assertEquals("No", extras.getString("NonpersonalisedAds"))

        await { PrivacySdk.giveConsent(it, choices(1, 2), EventOrigin.MANAGER) } // purpose 1 without 3 and 4
        // With purposes 1 and 2 but not 3 and 4, ads may be non-personalised but not personalised.
        assertEquals(listOf("No", "Yes"), adExtras().let { listOf(it.getString("PersonalizedAds"), it.getString("NonpersonalisedAds")) })

        await { PrivacySdk.denyAll(it, EventOrigin.MANAGER) }
        extras = adExtras()
        assertEquals(prefs.getString("IABTCF_TCString", null), extras.getString("TCFconsent"))
        // After denyAll neither ad flag is "Yes", and the TCF string still follows the stored one.
        assertEquals(listOf("No", "No"), listOf(extras.getString("PersonalizedAds"), extras.getString("NonpersonalisedAds")))
    }

    // shouldAskForConsent: at most once every 5 days; asks unless purpose 1 and 2/7/9/10 are all given.
    @Test
    fun shouldAskForConsentRules() {
        initialize()
        // Before any consent data exists the function does not ask, and it leaves the date at the
        // epoch.
        assertFalse("no consent data yet: the SDK's own notice asks", shouldAskForConsent())
        assertEquals(Date(0), SettingsRepository.lastCookiesAskedDate)
        await { PrivacySdk.denyAll(it, EventOrigin.MANAGER) }
        // 4 * DAY is 345,600,000 ms, one day inside the five-day spacing.
        val fourDaysAgo = Date(System.currentTimeMillis() - 4 * DAY)
        SettingsRepository.setLastCookiesAskedDate(fourDaysAgo)
        assertFalse("asked 4 days ago", shouldAskForConsent())
        // A call that does not ask leaves the recorded date unchanged.
        assertEquals(fourDaysAgo, SettingsRepository.lastCookiesAskedDate)

        // Six days ago is past the five-day spacing, so the denied consent is asked about again.
        SettingsRepository.setLastCookiesAskedDate(Date(System.currentTimeMillis() - 6 * DAY))
        assertTrue("denied", shouldAskForConsent())
        // A call that asks also moves the last-ask date to now.
        assertTrue(System.currentTimeMillis() - SettingsRepository.lastCookiesAskedDate.time < 60_000)

        await { PrivacySdk.giveConsent(it, choices(1, 2, 7, 9, 10), EventOrigin.MANAGER) }
        SettingsRepository.setLastCookiesAskedDate(Date(0))
        // Purposes 1, 2, 7, 9 and 10 together are enough, so even with the last ask at the epoch
        // it does not ask.
        assertFalse("granted", shouldAskForConsent())
        // The date stays at the epoch, because a call that does not ask records nothing.
        assertEquals(Date(0), SettingsRepository.lastCookiesAskedDate)

        await { PrivacySdk.giveConsent(it, choices(2, 7, 9, 10), EventOrigin.MANAGER) }
        // The same purposes without purpose 1 count as not granted, and the epoch date lets the
        // ask through.
        assertTrue("purpose 1 missing", shouldAskForConsent())
    }

    // getConsentStatus: unknown before the SDK starts, then no consent / partial / full.
    @Test
    fun consentStatus() {
        // Called before the SDK has been configured or initialized, the status is "unknown".
        assertEquals("unknown", getConsentStatus())
        // a publisher configuration with all ten purposes (the app's asks for 1-4, 7, 9, 10)
        val asset = JSONObject(app.assets.open("gdpr-mobile-selmemex.json").bufferedReader().readText())
        // Sets the publisher's purposes to 1 through 10, so that full consent means all ten
        // purposes.
        asset.getJSONObject("consentDataConfig").getJSONObject("publisher").put("purposes", JSONArray((1..10).toList()))
        // The edited JSON is passed as bytes in place of the bundled file's own configuration.
        LRPrivacyManager.configure(LRPrivacyManagerConfig("YOUR_SELMEMEX_APP_ID", Configuration(asset.toString().toByteArray())))
        var done = false
        LRPrivacyManager.initialize(app, object : LRCompletionHandlerCallback { override fun onComplete(success: Boolean, error: com.selmemex.mobilesdk.Error?) { done = success } })
        // The callback sets done only on success, so a failed initialization makes the wait fail.
        waitFor { done }
        // As in initialize, once the SDK is ready.
        PrivacySdk.setActive(false)
        await { PrivacySdk.denyAll(it, EventOrigin.MANAGER) }
        assertEquals("no consent", getConsentStatus())
        await { PrivacySdk.giveConsent(it, choices(1, 3), EventOrigin.MANAGER) }
        // Two of the ten purposes, 1 and 3, give "partial".
        assertEquals("partial", getConsentStatus())
        // The spread operator passes all ten purposes as the vararg of choices.
        await { PrivacySdk.giveConsent(it, choices(*(1..10).toList().toIntArray()), EventOrigin.MANAGER) }
        assertEquals("full", getConsentStatus())
    }

    // requestConsentUpdate before initialization is replayed once initialization completes.
    @Test
    fun consentUpdateRequestedBeforeInitializationIsReplayed() {
        initialize()
        await { PrivacySdk.acceptAll(it, EventOrigin.MANAGER) } // so the SDK opens no notice of its own
        forgetConsentSdk()
        setInitialized(false)

        // Requested while the SDK is not initialized, the update starts nothing at once, as the
        // next line checks.
        requestConsentUpdate()
        assertTrue(started().isEmpty())
        var done = false
        whenInitialized(app) { done = true }
        waitFor { done }
        // privacyManagerIntent fails unless exactly one privacy manager start was queued, which is
        // the replayed request.
        assertNotNull(privacyManagerIntent())
    }

    // ---------------------------------------------------------------- helpers

    private fun initialize() {
        // Waits for the SDK through the same whenInitialized callback that the app uses.
        var done = false
        whenInitialized(app) { done = true }
        waitFor { done }
        assertTrue("SDK ready behind the licence check", PrivacySdk.isReady)
        started() // on a first run the SDK opens its notice itself; as if the user had left it
        PrivacySdk.setActive(false)
    }

    /**
     * Drains Robolectric's queue of started activities until it returns null; each call removes
     * what it returns, so later calls see only newer starts.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Also drains every other queued start; single throws if there is no privacy manager start or
     * if there is more than one.
     */
    private fun privacyManagerIntent(): Intent =
        started().single { it.component!!.className == ParentHomeScreen::class.java.name }

    private fun click(activity: Activity, id: Int) = click(activity.findViewById<View>(id))

    private fun click(view: View) {
        // performClick returns true only when the view has a click listener, so a button with no
        // handler fails here.
        assertTrue(view.performClick())
        settle()
    }

    /**
     * Five rounds of idling the main looper, each followed by a 20 ms sleep, about 100 ms in all,
     * give work from background threads time to post back and run.
     */
    private fun settle() = repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

    private fun await(call: (LRCompletionHandlerCallback) -> Unit) {
        // Null means "no answer yet", so the wait can tell a pending call apart from one that
        // reported failure.
        var done: Boolean? = null
        call(object : LRCompletionHandlerCallback { override fun onComplete(success: Boolean, error: com.selmemex.mobilesdk.Error?) { done = success } })
        waitFor { done != null }
        // Comparing with true fails on both a false answer and a missing one.
        assertEquals(true, done)
        settle()
    }

    /**
     * The given purposes fill the second set; the other arguments are the same for every call.
     */
    private fun choices(vararg purposes: Int) =
        ConsentData(mutableSetOf(), purposes.toMutableSet(), mutableSetOf(), mutableSetOf(3), mutableSetOf(), null)

    /**
     * Reads the extras that createAdRequest attached for the AdMob adapter; the !! fails the test
     * if it attached none.
     */
    private fun adExtras(): Bundle =
        Ads.createAdRequest(app, null, null).build().getNetworkExtrasBundle(AdMobAdapter::class.java)!!

    companion object {
        /**
         * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
         */
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
