/*
 * Pairs a vendor id with a required consent flag; neither field is nullable.
 */
package com.selmemex.mobilesdk.model

data class VendorConsent(
    val vendorId: Int,
    val hasConsent: Boolean
)
