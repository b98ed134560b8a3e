/*
 * Describes one publisher restriction that is decoded with kotlinx.serialization, where the JSON
 * key restrictedVendors fills vendors. Every field defaults to null, so missing keys still decode,
 * and isValid checks the result.
 */
package com.selmemex.mobilesdk.tcstring.core

import com.selmemex.mobilesdk.model.PubRestrictionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublisherRestrictionEntry(
    val purposeId: Int? = null,
    val restrictionType: Int? = null,
    @SerialName("restrictedVendors")
    val vendors: Set<Int>? = null
) {

    /**
     * True only if all three fields are set, restrictionType lies within the NOT_ALLOWED to
     * UNDEFINED values inclusive, purposeId is positive and every vendor id is positive, so an
     * empty vendor set passes.
     */
    fun isValid() = purposeId != null &&
            restrictionType != null &&
            vendors != null &&
            restrictionType >= PubRestrictionType.NOT_ALLOWED.value &&
            restrictionType <= PubRestrictionType.UNDEFINED.value &&
            purposeId > 0 &&
            vendors.all { it > 0 }
}
