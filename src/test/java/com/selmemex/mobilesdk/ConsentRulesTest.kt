/*
 * Robolectric checks of three rules under the consent jobs, run without a server. The TC string
 * encoder and parser must agree on a round trip, RedisplayPolicy decides when the notice shows
 * again, and TCDataHandler answers getTCData with a vendor filter. tcString() builds one fixed
 * consent record in which only the vendor consent and vendor legitimate-interest sets vary. store
 * wraps the default preferences that the policy and the handler read.
 */
package com.selmemex.mobilesdk

import android.util.Base64
import androidx.preference.PreferenceManager
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.consent3.BitReader
import com.selmemex.mobilesdk.consent3.ConsentStringBuilder
import com.selmemex.mobilesdk.consent3.ConsentStringEncoder
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.TcDataCallback
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.tcfcommands.TCData
import com.selmemex.mobilesdk.model.tcfcommands.TCDataHandler
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherTcEntry
import com.selmemex.mobilesdk.util.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the consent jobs rest on: the TC string format, the redisplay policy, getTCData's vendor filter. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConsentRulesTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val store = ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(ctx))

    /**
     * Runs after each test to drop the default event bus.
     */
    @After
    fun forget() = com.jaldavia.app.WithStubServer.forgetDefaultEventBus()

    @Test
    fun tcStringRoundTripWithRangesAndBitfields() {
        // Two vendor sets: a short one and one holding the run 300 to 310. Each set is encoded,
        // parsed back and compared, and the map collects the bit read for each set.
        val flags = listOf(linkedSetOf(1, 2, 4, 5), linkedSetOf(2, 3) + (300..310)).map { vendors ->
            val parsed = ConsentStringParser().parse(tcString(vendors, linkedSetOf(1, 3)))
            assertEquals(vendors, parsed.coreSegment.vendorsConsent)
            assertEquals(setOf(1, 3), parsed.coreSegment.vendorLegitimateInterests)
            // These are the fixed sets that tcString() gives the builder.
            assertEquals(setOf(1, 2, 3, 4, 7), parsed.coreSegment.purposesConsent)
            assertEquals(setOf(2, 7, 9), parsed.coreSegment.purposesLITransparency)
            assertEquals(setOf(1), parsed.coreSegment.specialFeatureOptIns)
            // The builder gets "de", so the parsed language is upper-cased before the comparison.
            assertEquals("DE" to "ES", parsed.coreSegment.consentLanguage.uppercase() to parsed.coreSegment.publisherCountryCode)
            assertEquals(142, parsed.coreSegment.vendorListVersion)
            // The publisher segment's first set from tcString() comes back as its purpose
            // consents.
            assertEquals(setOf(1, 2), parsed.publisherTC?.purposesConsent)
            assertEquals(1, parsed.coreSegment.publisherRestrictions.size)
            // The core segment is the part before the first dot, in URL-safe Base64 without
            // padding.
            val core = tcString(vendors, linkedSetOf(1, 3)).substringBefore('.')
            BitReader(Base64.decode(core, Base64.URL_SAFE or Base64.NO_PADDING)).getBit(229) // range or bitfield
        }
        // Different bits at that position show that the two sets took different vendor encodings.
        assertNotEquals("one set is written as ranges, the other as a bitfield", flags[0], flags[1])
    }

    @Test
    fun redisplayPolicyBranches() {
        // The asset configuration with the accept redisplay value set to 86400.
        val config = ConsentJobsTest.fallback { it.getJSONObject("redisplayAfter").put("accept", 86400) }
        store.setGdprApplies(0)
        // When GDPR does not apply the notice is not shown, whatever is stored.
        assertFalse("not subject to GDPR", RedisplayPolicy.shouldDisplay(config, store))
        store.setGdprApplies(1)
        assertTrue("no TC string yet", RedisplayPolicy.shouldDisplay(config, store))
        store.setTcString(tcString(linkedSetOf(1), linkedSetOf()))
        RedisplayPolicy.resetTimestamps(store)
        // Resetting the timestamps right after a string is stored counts as a fresh answer.
        assertFalse("just answered", RedisplayPolicy.shouldDisplay(config, store))
        // Each case sets the last interaction daysAgo back. A refusal 2 days old is not due, an
        // acceptance 2 days old is due under the accept setting, and a refusal 391 days old is
        // due.
        for ((daysAgo, accepted, due) in listOf(Triple(2L, false, false), Triple(2L, true, true), Triple(391L, false, true))) {
            store.setLastUserInteractionTime(System.currentTimeMillis() - daysAgo * ConsentJobsTest.DAY)
            // Cleared on each case so that a resurface time from an earlier case or call does not
            // decide it.
            store.setNextResurfaceTime(0)
            store.setConsentAccept(accepted)
            assertEquals("$daysAgo days ago, accepted=$accepted", due, RedisplayPolicy.shouldDisplay(config, store))
        }
    }

    @Test
    fun getTcDataWithAVendorFilter() {
        store.setGdprApplies(1)
        store.setTcString(tcString(linkedSetOf(1, 3), linkedSetOf()))
        // Vendors 1 and 3 are consented, matching the string's vendor set.
        store.setVendorConsents("101")
        val answers = mutableListOf<Pair<TCData?, Boolean>>()
        val callback = object : TcDataCallback { override fun onTcData(tcData: TCData?, success: Boolean) { answers.add(tcData to success) } }
        runBlocking {
            // Ids 2 and 9 are absent from the consents and come back false, while the answer still
            // reports success.
            TCDataHandler().executeCommand(callback, intArrayOf(1, 2, 3, 9), ctx)
            // A filter holding 0 gets no data and a failed answer.
            TCDataHandler().executeCommand(callback, intArrayOf(0), ctx)
        }
        assertEquals(mapOf("1" to true, "2" to false, "3" to true, "9" to false), answers[0].first!!.vendor!!.consents)
        assertEquals(true, answers[0].second)
        assertNull(answers[1].first)
        assertFalse(answers[1].second)
    }

    /**
     * Every field except the two vendor sets is fixed, and LinkedHashSet keeps the given order.
     */
    private fun tcString(vendors: Set<Int>, vendorLegInt: Set<Int>): String {
        val b = ConsentStringBuilder()
        b.setConsentRecordCreated(Instant.now()!!)
        b.setConsentRecordLastUpdated(Instant.now()!!)
        b.setCmpId(3); b.setCmpVersion(1); b.setConsentScreenId(1); b.setConsentLanguage("de")
        b.setVendorListVersion(142); b.setTcfPolicyVersion(2); b.setIsServiceSpecific(true); b.setUseNonStandardStacks(false)
        b.setSpecialFeaturesOptIn(mutableSetOf(1))
        b.setPurposesConsent(mutableSetOf(1, 2, 3, 4, 7))
        b.setPurposesLITransparency(mutableSetOf(2, 7, 9))
        b.setPurposeOneTreatment(false); b.setPublisherCountryCode("ES")
        b.setVendorsBitField(LinkedHashSet(vendors))
        b.setVendorLegIntsBitField(LinkedHashSet(vendorLegInt))
        // The single restriction that the round trip counts.
        b.setPubRestrictions(setOf<PublisherRestrictionEntry?>(PublisherRestrictionEntry(2, 1, setOf(1, 2))))
        b.setPublisherTC(PublisherTcEntry(setOf(1, 2), setOf(2), 0, emptySet(), emptySet()))
        return ConsentStringEncoder().encode(b.build())
    }
}
