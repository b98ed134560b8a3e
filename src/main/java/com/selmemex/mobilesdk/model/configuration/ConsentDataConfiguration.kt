/*
 * Holds serializable consent settings and checks them: each non-null publisher restriction must be
 * valid, and a vendor set must exist with only positive ids.
 */
package com.selmemex.mobilesdk.model.configuration

import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import kotlinx.serialization.Serializable

@Serializable
data class ConsentDataConfiguration(
    val vendors: Set<Int>? = null,
    val handleLegIntOnAcceptAndDenyAll: Boolean? = null,
    val publisher: PublisherConfiguration? = null,
    var publisherRestrictions: Set<PublisherRestrictionEntry?>? = null
) {
    fun isValid(): Boolean {
        this.publisherRestrictions?.forEach {
            if (it != null && !it.isValid()) return false
        }
        // A null vendor set fails, but an empty set passes because all() over no items is true.
        return vendors?.all { it > 0 } ?: false
    }
}
