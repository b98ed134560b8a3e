/*
 * Holds the fields of a core TC string in one serializable value, grouped as metadata, service,
 * purpose, vendor and publisher-restriction data.
 */
package com.selmemex.mobilesdk.model

import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and has no default, so each caller must pass all of them, using null
 * where a value is absent; the generated equals compares the id sets by content.
 */
@Serializable
data class CoreTCStringData(
    // Meta data.
    val recordCreated: Long?,

    val recordUpdated: Long?,

    val cmpId: Int?,

    val cmpVersion: Int?,

    val consentScreenId: Int?,

    val consentLanguage: String?,

    val vendorListVersion: Int?,

    val tcfPolicy: Int?,

    // Service data.
    val isServiceSpecific: Boolean?,

    val useNonStandardStacks: Boolean?,

    val specialFeaturesAllowed: Set<Int>?,

    // Purpose data.
    val purposesAllowed: Set<Int>?,

    val purposesLIAllowed: Set<Int>?,

    val purposeOneTreatment: Boolean?,

    val publisherCountryCode: String?,

    // Vendor data.
    val vendorsAllowed: Set<Int>?,

    val vendorLIAllowed: Set<Int>?,

    // Publisher restrictions.
    val restrictions: Set<PublisherRestrictionEntry>?,
)
