/*
 * Classifies a device's consent state as a ConsentRatesEvent and maps that result onto accept/deny
 * preference flags. computeConsentRates parses two consent strings and works in stages. It first
 * returns early when GDPR does not apply or a string or the vendor list is missing, then runs a
 * no-consent test. Otherwise it builds "ideal" sets from the vendor list and publisher
 * configuration and "consented" sets from both parsed strings, and compares them.
 * applyConsentFlags takes that result and writes it to the preferences; the object keeps no state
 * of its own.
 */
package com.selmemex.mobilesdk.consent2

import com.selmemex.mobilesdk.ConfigurationFetcher
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.model.ConsentRatesEvent
import com.selmemex.mobilesdk.model.VendorList

internal object ConsentRatesHelper {

    fun computeConsentRates(
        consentString: String,
        customConsentString: String,
        vendorList: VendorList?,
        config: ConfigurationFetcher?,
        gdprApplies: Int?,
        isPreviouslyFilteredVendorListEmpty: Boolean?
    ): ConsentRatesEvent {
        // Both conditions must hold: a true flag with gdprApplies null or 1 falls through to the
        // checks below.
        if (isPreviouslyFilteredVendorListEmpty == true && gdprApplies == 0) return ConsentRatesEvent.GDPR_NOT_APPLIED

        // Either string being empty is enough to give UNKNOWN, before any parsing happens.
        if (consentString.isEmpty() || customConsentString.isEmpty()) return ConsentRatesEvent.UNKNOWN

        // Either parse may yield null, and every later read goes through safe calls, so a null
        // parse acts like a string that grants nothing.
        val parsedTcData = ConsentStringParser().parse(consentString)
        val parsedLrTcData = ConsentStringParser().parse(customConsentString)

        if (vendorList == null) return ConsentRatesEvent.UNKNOWN

        val coreSegment = parsedTcData?.coreSegment
        val lrCoreSegment = parsedLrTcData?.coreSegment
        val publisherTC = parsedTcData?.publisherTC
        val lrPublisherTC = parsedLrTcData?.publisherTC

        // 1. Check if there's no consent (if applicable)
        if (coreSegment?.vendorsConsent.isNullOrEmpty() &&
            lrCoreSegment?.vendorsConsent.isNullOrEmpty() &&
            coreSegment?.purposesConsent.isNullOrEmpty() &&
            lrCoreSegment?.purposesConsent.isNullOrEmpty() &&
            coreSegment?.vendorsLegitimateInterest.isNullOrEmpty() &&
            lrCoreSegment?.vendorsLegitimateInterest.isNullOrEmpty()
        ) {
            // Purposes held under legitimate interest rule out the no-consent outcome
            val hasLegitimateInterest = vendorList.vendorsList
                ?.flatMap { it.legIntPurposes ?: emptyList() }
                ?.isNotEmpty() == true &&
                parsedTcData != null &&
                coreSegment?.purposesLegitimateInterest
                    ?.union(lrCoreSegment?.purposesLegitimateInterest ?: emptySet())
                    ?.isNotEmpty() == true
            // NO_CONSENT is returned only when the publisher sets are empty as well.
            // hasLegitimateInterest is true only if three things hold: some vendor declares a
            // legitimate-interest purpose, the main string parsed, and its core segment's
            // legitimate-interest purposes joined with the custom ones are non-empty.
            if (!hasLegitimateInterest &&
                publisherTC?.pubPurposesConsent.isNullOrEmpty() &&
                lrPublisherTC?.pubPurposesConsent.isNullOrEmpty() &&
                publisherTC?.pubPurposesLegitimateInterest.isNullOrEmpty() &&
                lrPublisherTC?.pubPurposesLegitimateInterest.isNullOrEmpty() &&
                lrPublisherTC?.customPurposesConsent.isNullOrEmpty()
            ) {
                return ConsentRatesEvent.NO_CONSENT
            }
        }

        // 2. Compute ideal vendors & purposes
        val idealVendors = vendorList.vendorsList
            ?.filter { it.purposes?.isNotEmpty() == true }
            ?.map { it.id }
            ?.toSet() ?: emptySet()

        val idealVendorsLI = vendorList.vendorsList
            ?.filter { it.legIntPurposes?.isNotEmpty() == true }
            ?.map { it.id }
            ?.toSet() ?: emptySet()
        // Ideal purposes are the union over all vendors, so a purpose listed by several vendors
        // counts once.
        val idealPurposes = vendorList.vendorsList
            ?.flatMap { it.purposes ?: emptyList() }
            ?.toSet() ?: emptySet()
        val idealPurposesLI = vendorList.vendorsList
            ?.flatMap { it.legIntPurposes ?: emptyList() }
            ?.toSet() ?: emptySet()

        val idealPubPurposes: Set<Int>
        val idealPubPurposesLI: Set<Int>
        // When the publisher block is disabled or absent, both ideal publisher sets are empty, so
        // any publisher grant in either string makes the result PARTIAL_CONSENT.
        val isPub = config?.configuration?.consentDataConfig?.publisher?.enabled == true
        if (isPub) {
            idealPubPurposes =
                config?.configuration?.consentDataConfig?.publisher?.purposes?.map { it.toInt() }
                    ?.toSet() ?: emptySet()
            idealPubPurposesLI =
                config?.configuration?.consentDataConfig?.publisher?.legIntPurposes?.map { it.toInt() }
                    ?.toSet() ?: emptySet()
        } else {
            idealPubPurposes = emptySet()
            idealPubPurposesLI = emptySet()
        }

        // 3. Compute consented vendors & purposes
        // entries from the custom consent string are offset before merging
        val consentedVendors =
            (coreSegment?.vendorsConsent ?: emptySet())
                .union(lrCoreSegment?.vendorsConsent.toIntSet(10000))
        // For example, vendor 5 in the custom string becomes 10005, and custom purpose 3 becomes
        // 27 in the purpose sets below, so custom vendor 5 and main vendor 5 stay distinct
        // entries.
        val consentedVendorsLI =
            (coreSegment?.vendorsLegitimateInterest ?: emptySet())
                .union(lrCoreSegment?.vendorsLegitimateInterest.toIntSet(10000))
        val consentedPurposes =
            (coreSegment?.purposesConsent ?: emptySet())
                .union(lrCoreSegment?.purposesConsent.toIntSet(24))
        val consentedPurposesLI =
            (coreSegment?.purposesLegitimateInterest ?: emptySet())
                .union(lrCoreSegment?.purposesLegitimateInterest.toIntSet(24))

        val consentedPubPurposes =
            (publisherTC?.pubPurposesConsent ?: emptySet())
                .union(lrPublisherTC?.pubPurposesConsent.toIntSet(24))
        val consentedPubPurposesLI =
            (publisherTC?.pubPurposesLegitimateInterest ?: emptySet())
                .union(lrPublisherTC?.pubPurposesLegitimateInterest.toIntSet(24))

        // 4. Full Consent Check
        val isFullConsent = idealVendors == consentedVendors &&
                idealVendorsLI == consentedVendorsLI &&
                idealPurposes == consentedPurposes &&
                idealPurposesLI == consentedPurposesLI &&
                idealPubPurposes == consentedPubPurposes &&
                idealPubPurposesLI == consentedPubPurposesLI

        // Each pair is compared by set equality, so extra grants fail the check as well as missing
        // ones: ideal vendors {1, 2} against consented {1, 2, 10005} is not equal and gives
        // PARTIAL_CONSENT.
        return if (isFullConsent) {
            ConsentRatesEvent.FULL_CONSENT
        } else {
            ConsentRatesEvent.PARTIAL_CONSENT
        }
    }

    /**
     * A null receiver gives an empty set; each Number is truncated to Int before the offset is
     * added, and duplicates collapse.
     */
    private fun Iterable<Number>?.toIntSet(offset: Int = 0) =
        this?.map { it.toInt() + offset }?.toSet() ?: emptySet()

    fun applyConsentFlags(consentType: ConsentRatesEvent, preferences: ConsentPreferences?) {
        // GDPR_NOT_APPLIED and any other value leave both flags untouched.
        when (consentType) {
            ConsentRatesEvent.FULL_CONSENT,
            ConsentRatesEvent.PARTIAL_CONSENT,
            ConsentRatesEvent.UNKNOWN -> {
                preferences?.setConsentAccept(true); preferences?.setConsentDeny(false)
            }

            ConsentRatesEvent.NO_CONSENT -> {
                preferences?.setConsentDeny(true); preferences?.setConsentAccept(false)
            }

            else -> {}
        }
    }
}
