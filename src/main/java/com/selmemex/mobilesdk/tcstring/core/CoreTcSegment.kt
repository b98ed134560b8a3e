package com.selmemex.mobilesdk.tcstring.core

import com.selmemex.mobilesdk.util.Instant

/**
 * The core segment of a TC string. In the decoder's layout customPurposesConsent holds the vendor
 * consent section and vendorConsents the vendor legitimate-interest section; the other names below
 * are the ones callers use for the same values.
 */
interface CoreTcSegment {
    val created: Instant
    val lastUpdated: Instant
    val cmpId: Int
    val cmpVersion: Int
    val consentScreen: Int
    val isPurposeOneTreated: Boolean
    val isServiceSpecific: Boolean
    val isNonStandardStacks: Boolean
    val specialFeatureOptIns: Set<Int>
    val purposePublisherConsent: Set<Int>
    val purposesLegInt: Set<Int>
    val customPurposesConsent: Set<Int>
    val tcfPolicyVersion: Int
    val vendorListVersion: Int
    val consentLanguage: String
    val publisherCountryCode: String
    val vendorConsents: Set<Int>
    val publisherRestrictions: Set<PublisherRestrictionEntry>
    val encodedBytes: ByteArray

    val purposesConsent: Set<Int> get() = purposePublisherConsent
    val purposesLITransparency: Set<Int> get() = purposesLegInt
    val purposesLegitimateInterest: Set<Int> get() = purposesLegInt
    val vendorsConsent: Set<Int> get() = customPurposesConsent
    val vendorLegitimateInterests: Set<Int> get() = vendorConsents
    val vendorsLegitimateInterest: Set<Int> get() = vendorConsents
    val policyVersion: Int get() = tcfPolicyVersion
    val useNonStandardStacks: Boolean get() = isNonStandardStacks
    val purposeOneTreatment: Boolean get() = isPurposeOneTreated
}

typealias CoreSegment = CoreTcSegment

internal typealias ByteBufferCore = TcStringDecoder
