/*
 * Robolectric runs of the consent SDK's public jobs against the stub server, checked through
 * stored preferences, the Room database, the collected events and the records the server keeps.
 * Every test starts through initialize(), which stores a validation time under LR_appId,
 * configures the SDK, selects the "de" consent code, registers a listener and blocks until
 * initialize reports. await() does the same for the consent updates and then lets the main thread
 * deliver events. records() reads what the server keeps for a stream and filters it to one audit
 * id. The server address and the geolocation country are switched through system properties.
 */
package com.selmemex.mobilesdk

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jaldavia.app.WithStubServer
import com.selmemex.mobilesdk.events.LREvent
import com.selmemex.mobilesdk.events.LRPrivacyManagerCallback
import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.lrcallbacks.LRGlobalVendorListCallback
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.PingReturnCallback
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.RemoveListenerCallback
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.TcDataCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.tcfcommands.PingReturn
import com.selmemex.mobilesdk.model.tcfcommands.TCData
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL

/**
 * The SDK's jobs through LRPrivacyManager as GdprConsentHandling calls it, against the
 * replacement server. Its configuration host refuses every app id (the licence check), so each run
 * begins behind it: a validation stored within the seven-day window, as the SDK stores it after a
 * good answer, and the SDK goes on with the app's fallback configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConsentJobsTest : WithStubServer() {

    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
    /**
     * Filled by the listener that each initialize() call registers. Tests check it with contains
     * and containsAll, so order and repeats don't matter.
     */
    private val events = mutableListOf<LREvent>()

    @After
    fun clearGeo() {
        // The geolocation country lives in a system property, so clearing it keeps one test's
        // country out of the next.
        System.clearProperty("stubserver.geo")
    }

    // Configure + initialize: configuration from the fallback asset, vendor list in Room,
    // translations loaded; geolocation asked only when geo targeting is not for all countries.
    @Test
    fun configureAndInitializeBehindTheLicenceCheck() {
        // US is set here, yet the asset configuration targets all countries, so no geolocation is
        // asked and GDPR is stored as applying.
        System.setProperty("stubserver.geo", "US")
        // A Pair comparison: success is true and there is no error.
        assertEquals(true to null, initialize())
        assertTrue(events.containsAll(listOf(LREvent.LOADED, LREvent.CMP_UI_SHOWN)))
        assertEquals("no licence for this appId: the asset configuration", 3, PrivacySdk.configService!!.configuration!!.cmpId)
        assertEquals(142, vendorList()!!.vendorListVersion) // the server's list (the asset's is 1)
        // the configured vendors 1-5 that the server's list holds
        assertEquals(setOf(1, 2, 3, 4, 5), runBlocking { PrivacySdk.database!!.getVendorIds() })
        // The translations arrive under the consent code set in initialize().
        assertTrue(PrivacySdk.vendorListRepository!!.getVendorLists()!!.keys.contains("de"))
        assertEquals("all countries: no geolocation", 1, prefs.getInt("IABTCF_gdprApplies", -1))

        // With allCountries turned off in the fallback, the geolocation answer decides: US stores
        // 0 and NL stores 1.
        for ((country, applies) in listOf("US" to 0, "NL" to 1)) {
            forgetConsentSdk() // and a new install: no stored preferences or configuration
            // Clearing the preferences also drops LR_appId, and initialize() writes a fresh
            // validation from one day ago by default.
            prefs.edit().clear().commit()
            // Deleting the stored configuration file keeps the next initialize() from reusing the
            // previous run's configuration.
            ctx.deleteFile("gdpr-mobile-selmemex.json")
            System.setProperty("stubserver.geo", country)
            assertEquals(true to null, initialize(fallback { it.getJSONObject("geoTargeting").put("allCountries", false) }))
            assertEquals(country, applies, prefs.getInt("IABTCF_gdprApplies", -1))
        }
    }

    // The licence rule: without a validation in the window the refusal ends initialize.
    @Test
    fun licenceRefusalFailsWithoutAValidationInTheWindow() {
        // Two cases outside the window. In the first nothing is stored, because a null skips the
        // write in initialize(). In the second the validation is 8 days old, 8 × 86,400,000 =
        // 691,200,000 ms back, which is past seven days.
        for (stored in listOf(null, System.currentTimeMillis() - 8 * DAY)) {
            forgetConsentSdk()
            val (success, error) = initialize(validatedAt = stored)
            assertFalse(success)
            assertEquals("Failed to validate. Provide valid appId!", error?.message)
            // The SDK does not report ready after a refused start.
            assertFalse(PrivacySdk.isReady)
        }
        // Inside the window the start goes on, and the refusal does not renew the window.
        forgetConsentSdk()
        // One day old, which is inside the window.
        val validatedAt = System.currentTimeMillis() - DAY
        assertTrue(initialize(validatedAt = validatedAt).first)
        // The stored value is still the one written before the start, so the refusal did not renew
        // it.
        assertEquals(validatedAt.toString(), prefs.getString("LR_appId", null))
    }

    // Fallbacks: with no server at all, the asset configuration and the asset vendor list.
    @Test
    fun offlineUsesTheAssetConfigurationAndVendorList() {
        // Nothing answers at this address, so every request fails. The finally block restores the
        // stub server even when the assert throws, so later calls and later tests reach it again.
        System.setProperty("jaldavia.server", "http://127.0.0.1:9")
        try {
            assertEquals(true to null, initialize())
        } finally {
            System.setProperty("jaldavia.server", server.baseUrl)
        }
        assertEquals(3, PrivacySdk.configService!!.configuration!!.cmpId)
        // Version 1 is the asset's vendor list, compared with 142 from the server.
        assertEquals(1, vendorList()!!.vendorListVersion)
        assertEquals(setOf(1, 2, 3, 4, 5), vendorList()!!.vendorsList!!.map { it.id }.toSet())
    }

    // Accept all, deny all, save choices: TC strings and IABTCF_* written, audit log and DAU
    // posted; a failed audit post is kept in Room and sent again on the next update.
    @Test
    fun acceptAllDenyAllAndSaveChoices() {
        initialize()
        // initialize() has stored an audit id, and the server's records are filtered by it below.
        val auditId = prefs.getString("LR_auditId", null)!!
        await { PrivacySdk.acceptAll(it, EventOrigin.MANAGER) }
        assertTrue(events.containsAll(listOf(LREvent.ACCEPT_ALL_BUTTON_CLICKED, LREvent.USER_ACTION_COMPLETE)))
        val accepted = prefs.getString("IABTCF_TCString", null)!!
        assertEquals("1111111011", prefs.getString("IABTCF_PurposeConsents", null)) // vendors 1-5's purposes
        assertEquals("11111", prefs.getString("IABTCF_VendorConsents", null))
        assertNotNull(prefs.getString("LR_TCString", null))
        assertEquals("the string's purpose one treatment", 0, prefs.getInt("IABTCF_PurposeOneTreatment", -1))

        await { PrivacySdk.denyAll(it, EventOrigin.MANAGER) }
        assertNotEquals(accepted, prefs.getString("IABTCF_TCString", null))
        // After deny all, no purpose character is 1.
        assertFalse(prefs.getString("IABTCF_PurposeConsents", null)!!.contains('1'))
        assertTrue(LRPrivacyManager.getConsentData()!!.purposesAllowed.isEmpty())

        // Each character stands for one id counting from 1, so purposes {1, 3} give 101 and vendor
        // {3} gives 001.
        await { PrivacySdk.giveConsent(it, choices(purposes = setOf(1, 3), vendors = setOf(3)), EventOrigin.MANAGER) }
        assertEquals("101", prefs.getString("IABTCF_PurposeConsents", null))
        assertEquals("001", prefs.getString("IABTCF_VendorConsents", null))

        // The audit posts are sent off the test thread, so the count is polled until there is one
        // record for each of the three updates.
        waitFor { records(AUDIT, auditId).size == 3 }
        assertEquals(listOf("MANAGER", "MANAGER", "MANAGER"), records(AUDIT, auditId).map { it["eventOrigin"].asString })
        // The newest audit record carries the TC string that is now stored.
        assertEquals(prefs.getString("IABTCF_TCString", null), records(AUDIT, auditId).last()["consentString"].asString)
        waitFor { records(DAU, auditId, "audienceUUID").isNotEmpty() }
        // The first daily-active record, matched by audienceUUID rather than auditId, holds the
        // string from accept all.
        assertEquals(accepted, records(DAU, auditId, "audienceUUID").first()["consentString"].asString)

        // With the server unreachable, the revoke's audit post fails and is kept in Room, which
        // the next poll waits to see.
        System.setProperty("jaldavia.server", "http://127.0.0.1:9")
        await { PrivacySdk.revokeAll(it, EventOrigin.API) }
        waitFor { runBlocking { PrivacySdk.database!!.getLogs() }.isNotEmpty() }
        System.setProperty("jaldavia.server", server.baseUrl)
        // Back on the stub server, the silent update sends the kept log. This gives a fourth
        // record with origin API and leaves Room's log list empty again.
        PrivacySdk.updateDataSilently()
        waitFor { records(AUDIT, auditId).size == 4 }
        assertEquals("API", records(AUDIT, auditId).last()["eventOrigin"].asString)
        assertTrue(runBlocking { PrivacySdk.database!!.getLogs() }.isEmpty())
    }

    // getConsentData; __tcfapi ping, getTCData, add/removeEventListener with listeners told
    // after a change; give/revoke with an origin; reset.
    @Test
    fun consentStateTcfApiGiveRevokeAndReset() {
        initialize()
        // Given with origin API; the consent data then reads back the same purpose and vendor
        // sets.
        await { PrivacySdk.giveConsent(it, choices(purposes = setOf(1, 2), vendors = setOf(3)), EventOrigin.API) }
        val data = LRPrivacyManager.getConsentData()!!
        assertEquals(setOf(1, 2), data.purposesAllowed)
        assertEquals(setOf(3), data.vendorsAllowed)
        // An additional-consent string is stored after consent is given.
        assertNotNull(prefs.getString("IABTCF_AddtlConsent", null))

        var ping: PingReturn? = null
        // The TCF command entry point takes the command, version 2, a callback typed for that
        // command and a parameter, which is null here.
        __tcfapi("ping", 2, object : PingReturnCallback { override fun onPingReturn(pingReturn: PingReturn) { ping = pingReturn } }, null)
        waitFor { ping != null }
        assertEquals(true, ping!!.gdprApplies)
        assertTrue(ping!!.cmpLoaded)

        val heard = mutableListOf<TCData?>()
        val listener = object : TcDataCallback { override fun onTcData(tcData: TCData?, success: Boolean) { heard.add(tcData) } }
        __tcfapi("addEventListener", 2, listener, null)
        // Adding the listener answers it once straight away with the current data.
        waitFor { heard.size == 1 }
        assertEquals(mapOf("1" to true, "2" to true), heard[0]!!.purpose!!.consents)
        await { PrivacySdk.denyAll(it, EventOrigin.API) }
        // The deny all change sends the listener a second answer, marked USER_ACTION_COMPLETE,
        // with no purpose consented.
        waitFor { heard.size == 2 }
        assertEquals("USER_ACTION_COMPLETE", heard[1]!!.eventStatus)
        assertTrue(heard[1]!!.purpose!!.consents.values.none { it })
        var removed: Boolean? = null
        // Removal goes by the listener id taken from the listener's first answer.
        __tcfapi("removeEventListener", 2, object : RemoveListenerCallback { override fun onRemoveListener(success: Boolean) { removed = success } }, heard[0]!!.listenerId)
        // Read without waiting, so the remove answer arrives before the call returns.
        assertEquals(true, removed)
        await { PrivacySdk.acceptAll(it, EventOrigin.API) }
        // After removal, accept all brings no third answer.
        assertEquals(2, heard.size)

        await { PrivacySdk.revokeAll(it, EventOrigin.API) }
        assertTrue(LRPrivacyManager.getConsentData()!!.purposesAllowed.isEmpty())
        // Revoke all empties the allowed purposes and stores this additional-consent value.
        assertEquals("1~", prefs.getString("IABTCF_AddtlConsent", null))

        val before = LRPrivacyManager.getConsentStringSecondary()
        events.clear()
        // The reset shows up as the AUDIT_ID_CHANGED event and a changed secondary consent string.
        // events is cleared first so that only this event can end the wait.
        LRPrivacyManager.resetConsent()
        waitFor { events.contains(LREvent.AUDIT_ID_CHANGED) }
        assertNotEquals(before, LRPrivacyManager.getConsentStringSecondary())
    }

    // ---------------------------------------------------------------- helpers

    /** configure + setConsentCode + initialize as GdprConsentHandling does, with a validation stored at validatedAt. */
    private fun initialize(
        configuration: Configuration = Configuration(asset("gdpr-mobile-selmemex.json")),
        validatedAt: Long? = System.currentTimeMillis() - DAY,
    ): Pair<Boolean, Error?> {
        // The time is stored as a decimal string. With null nothing is written, and whatever is
        // already stored stays.
        if (validatedAt != null) prefs.edit().putString("LR_appId", validatedAt.toString()).commit()
        // The class comment says the configuration host refuses this app id, so each start depends
        // on the stored validation.
        LRPrivacyManager.configure(LRPrivacyManagerConfig("YOUR_SELMEMEX_APP_ID", configuration))
        LRPrivacyManager.setConsentCode("de")
        // A new listener is added on each call, and all of them add to the same events list.
        LRPrivacyManager.addListener(object : LRPrivacyManagerCallback {
            override fun onEvent(consentEvent: LREvent) { events.add(consentEvent) }
            override fun onError(error: Error) {}
        })
        var result: Pair<Boolean, Error?>? = null
        LRPrivacyManager.initialize(ctx, object : LRCompletionHandlerCallback {
            override fun onComplete(success: Boolean, error: Error?) { result = success to error }
        })
        // The completion handler sets result, and waitFor polls until it has.
        waitFor { result != null }
        PrivacySdk.setActive(false)
        return result!!
    }

    /**
     * Returns what the callback set before fetchVendorList returned, so it yields null when the
     * answer comes later.
     */
    private fun vendorList(): VendorList? {
        var list: VendorList? = null
        LRPrivacyManager.fetchVendorList(object : LRGlobalVendorListCallback {
            override fun onVendorList(vendorList: VendorList?, error: Error?) { list = vendorList }
        })
        return list
    }

    /**
     * Fails the test on any unsuccessful completion. It then idles the main looper five times with
     * 20 ms sleeps, about 100 ms, so events posted to Main reach the listener before the asserts.
     */
    private fun await(call: (LRCompletionHandlerCallback) -> Unit) {
        var done: Boolean? = null
        call(object : LRCompletionHandlerCallback { override fun onComplete(success: Boolean, error: Error?) { done = success } })
        waitFor { done != null }
        assertEquals(true, done)
        repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } // the events posted to Main
    }

    /**
     * Only the second and fourth sets, the parameters named purposes and vendors, are filled. The
     * other sets are empty and the last argument is null.
     */
    private fun choices(purposes: Set<Int>, vendors: Set<Int>) =
        ConsentData(mutableSetOf(), purposes.toMutableSet(), mutableSetOf(), vendors.toMutableSet(), mutableSetOf(), null)

    /** The records' Data posted to the stream for this audit id (GET lists what the server keeps). */
    private fun records(stream: String, auditId: String, key: String = "auditId"): List<JsonObject> =
        JsonParser.parseString(URL(server.baseUrl + stream).readText()).asJsonObject["records"].asJsonArray
            .map { it.asJsonObject["record"].asJsonObject["Data"].asJsonObject }
            .filter { it[key]?.asString == auditId }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val DAY = 24 * 60 * 60 * 1000L
        const val AUDIT = "/logs.example/kinesis/streams/tcf-mobile-audit-logs-stream-prod/records"
        const val DAU = "/dau.consent-platform.example/kinesis/streams/tcf-mobile-daily-active-users-prod/records"

        /**
         * A relative path, so the asset is read from the working directory the tests run in.
         */
        fun asset(name: String) = File("src/main/assets/$name").readBytes()

        /**
         * Parses the asset configuration, lets edit change the JSON in place through also, and
         * serializes it back to bytes for Configuration.
         */
        fun fallback(edit: (JSONObject) -> Unit) =
            Configuration(JSONObject(String(asset("gdpr-mobile-selmemex.json"))).also(edit).toString().toByteArray())
    }
}
