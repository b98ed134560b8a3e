/*
 * Models a vendor as both a Room row and a serializable object, keyed by an integer id whose range
 * marks it as custom or as from the ATP list.
 */
package com.selmemex.mobilesdk.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import kotlinx.serialization.Serializable

@Serializable
@Entity
@TypeConverters
data class Vendor(
    @PrimaryKey var id: Int,
    var name: String? = null,
    var purposes: List<Int>? = null,
    var legIntPurposes: List<Int>? = null,
    var flexiblePurposes: List<Int>? = null,
    var specialPurposes: List<Int>? = null,
    var features: List<Int>? = null,
    var specialFeatures: List<Int>? = null,
    var policyUrl: String? = null,
    @Ignore var overflow: Overflow? = null
) {

    /**
     * Gives a no-argument form with empty lists and strings and a null overflow.
     */
    constructor() : this(
        0,
        "",
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "",
        null
    )

    // Custom vendor ids are offset by 10000; the TC string carries the id without the offset.
    fun getIdForTCString(): Int = if (id > 10000) id - 10000 else id

    /**
     * The check is strict, so 10000 is not custom but 10001 is.
     */
    fun isCustom(): Boolean = id > 10000

    /**
     * Every ATP id is also custom; for example, 20005 passes both checks.
     */
    fun isFromATPList(): Boolean = id > 20000

}
