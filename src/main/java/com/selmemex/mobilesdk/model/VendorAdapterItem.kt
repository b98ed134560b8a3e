/*
 * Holds a vendor's id, name, type and three mutable flags; every field is nullable with a default.
 */
package com.selmemex.mobilesdk.model

data class VendorAdapterItem(
    var id: Int? = 9999,
    val name: String? = "",
    var isTurned: Boolean? = false,
    val type: Int? = 0,
    var isCustom: Boolean? = false,
    val claimsConsent: Boolean? = false,
    val isLocked: Boolean?= false

)
