package com.selmemex.mobilesdk.tcstring.publishertc

/**
 * The publisher TC segment; the defaults are the other names callers use for the same values.
 */
interface PublisherConsentString {
    val purposesConsent: Set<Int>
    val legIntPurposes: Set<Int>
    val customPurposes: Set<Int>
    val customPurposesLegInt: Set<Int>
    val encodedBytes: ByteArray

    val purposesLITransparency: Set<Int> get() = legIntPurposes
    val pubPurposesConsent: Set<Int> get() = purposesConsent
    val pubPurposesLegitimateInterest: Set<Int> get() = legIntPurposes
    val customPurposesConsent: Set<Int> get() = customPurposes
    val customPurposesLITransparency: Set<Int> get() = customPurposesLegInt
}

typealias PublisherSegment = PublisherConsentString

typealias PublisherTcEntry = PublisherTCEntry
