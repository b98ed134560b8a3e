/*
 * Merges up to two decoded consent segment sets into one ConsentData, and flattens a single set
 * into a TCStringDataRequest. createConsentData unions the core-segment ID sets from the CMP
 * string with offset IDs from the utilities string. It then derives the publisher consent flags
 * from the combined publisher-segment purpose lists and the configuration's publisher settings.
 * createTcStringDataRequest copies each field one-to-one, so absent out-of-band or publisher
 * segments become null fields inside wrappers that are still present.
 */
package com.selmemex.mobilesdk.util

import com.selmemex.mobilesdk.consent3.ConsentSegments
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.CoreTCStringData
import com.selmemex.mobilesdk.model.OOBTCStringData
import com.selmemex.mobilesdk.model.PublisherTCStringData
import com.selmemex.mobilesdk.model.TCStringDataRequest
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherConsent

class ConsentDataMapper {

  companion object {

    /**
     * Returns null only when both segment sets are null; a null configuration still yields ID
     * sets, but with no publisher consent attached.
     */
    fun createConsentData(cmpConsent: ConsentSegments?, utilities: ConsentSegments?, configuration: Configuration?): ConsentData? {
      if (cmpConsent == null && utilities == null) return null

      // Sets are used so that an ID contributed twice, by both sources after shifting, appears
      // once.
      val specialFeatureIds = mutableSetOf<Int>()
      val purposeConsentIds = mutableSetOf<Int>()
      val purposeLegitimateInterestIds = mutableSetOf<Int>()
      val vendorConsentIds = mutableSetOf<Int>()
      val vendorLegitimateInterestIds = mutableSetOf<Int>()

      if (cmpConsent != null) {
        specialFeatureIds += cmpConsent.coreSegment.specialFeatureOptIns
        purposeConsentIds += cmpConsent.coreSegment.purposesConsent
        purposeLegitimateInterestIds += cmpConsent.coreSegment.purposesLITransparency
        vendorConsentIds += cmpConsent.coreSegment.vendorsConsent
        vendorLegitimateInterestIds += cmpConsent.coreSegment.vendorLegitimateInterests
      }

      // IDs from the utilities string are shifted so they don't collide with the CMP's own IDs
      if (utilities != null) {
        // Example: a utilities special feature 2 becomes 14, purpose 3 becomes 27 and vendor 5
        // becomes 10005.
        specialFeatureIds += utilities.coreSegment.specialFeatureOptIns.map { it + 12 }
        purposeConsentIds += utilities.coreSegment.purposesConsent.map { it + 24 }
        purposeLegitimateInterestIds += utilities.coreSegment.purposesLITransparency.map { it + 24 }
        vendorConsentIds += utilities.coreSegment.vendorsConsent.map { it + 10000 }
        vendorLegitimateInterestIds += utilities.coreSegment.vendorLegitimateInterests.map { it + 10000 }
      }

      // Publisher purpose lists are concatenated as lists, so duplicates survive here; only
      // whether they are empty is used below.
      val pubConsentIdsIntegerCmp = cmpConsent?.publisherTC?.purposesConsent.orEmpty()
      val pubConsentIdsIntegerUtilities = utilities?.publisherTC?.purposesConsent?.map { it + 24 }.orEmpty()
      val publisherConsentIdsInteger = pubConsentIdsIntegerCmp + pubConsentIdsIntegerUtilities

      val pubLegitimateIdsIntegerCmp = cmpConsent?.publisherTC?.purposesLITransparency.orEmpty()
      val pubLegitimateIdsIntegerUtilities = utilities?.publisherTC?.purposesLITransparency?.map { it + 24 }.orEmpty()
      val publisherLegitimateIdsInteger = pubLegitimateIdsIntegerCmp + pubLegitimateIdsIntegerUtilities

      // Counts as deferred when the configuration lists any locked publisher purposes; a missing
      // configuration or publisher section counts as not deferred.
      val publisherIsConsentDeferred = configuration?.consentDataConfig?.publisher?.lockedPurposes?.isNotEmpty() ?: false
      // False when there are no publisher consent IDs and nothing is deferred; otherwise the
      // result depends on whether the configured publisher purposes are non-empty, not on the IDs.
      // Example: with empty IDs, locked purposes present and purposes [1], the result is true.
      val publisherIsConsentGiven = if (publisherConsentIdsInteger.isEmpty() && !publisherIsConsentDeferred) false
      else configuration?.consentDataConfig?.publisher?.purposes?.isNotEmpty() ?: false
      // Applies the same rule to legitimate interest, checking the configured legIntPurposes
      // instead.
      val publisherIsLIGiven = if (publisherLegitimateIdsInteger.isEmpty() && !publisherIsConsentDeferred) false
      else configuration?.consentDataConfig?.publisher?.legIntPurposes?.isNotEmpty() ?: false

      // PublisherConsent is attached only when the publisher config's enabled flag is exactly
      // true; null or false gives null.
      return ConsentData(
        specialFeatureIds,
        purposeConsentIds,
        purposeLegitimateInterestIds,
        vendorConsentIds,
        vendorLegitimateInterestIds,
        if (configuration?.consentDataConfig?.publisher?.enabled == true)
          PublisherConsent(
            publisherIsConsentGiven,
            publisherIsLIGiven
          )
        else null
      )
    }

    /**
     * Creates a TCStringDataRequest object from the given consent segments, mapping the values of each field.
     *
     * @param tcStringData  consent segments that will be mapped to a TCStringDataRequest object
     * @return TCStringDataRequest object that contains data from the consent segments
     */
    fun createTcStringDataRequest(tcStringData: ConsentSegments) =
      TCStringDataRequest(
        CoreTCStringData(
          tcStringData.coreSegment.created.millis.toLong(),
          tcStringData.coreSegment.lastUpdated.millis.toLong(),
          tcStringData.coreSegment.cmpId,
          tcStringData.coreSegment.cmpVersion,
          tcStringData.coreSegment.consentScreen,
          tcStringData.coreSegment.consentLanguage,
          tcStringData.coreSegment.vendorListVersion,
          tcStringData.coreSegment.policyVersion,
          tcStringData.coreSegment.isServiceSpecific,
          tcStringData.coreSegment.useNonStandardStacks,
          tcStringData.coreSegment.specialFeatureOptIns,
          tcStringData.coreSegment.purposesConsent,
          tcStringData.coreSegment.purposesLITransparency,
          tcStringData.coreSegment.purposeOneTreatment,
          tcStringData.coreSegment.publisherCountryCode,
          tcStringData.coreSegment.vendorsConsent,
          tcStringData.coreSegment.vendorLegitimateInterests,
          tcStringData.coreSegment.publisherRestrictions
        ),
        OOBTCStringData(
          tcStringData.allowedVendors?.vendors
        ),
        OOBTCStringData(
          tcStringData.disclosedVendors?.vendors
        ),
        PublisherTCStringData(
          tcStringData.publisherTC?.purposesConsent,
          tcStringData.publisherTC?.purposesLITransparency,
          tcStringData.publisherTC?.customPurposesConsent,
          tcStringData.publisherTC?.customPurposesLITransparency
        )
      )
  }
}
