package com.selmemex.mobilesdk.consent3

/**
 * TC string segment types; the ordinal is the encoded 3-bit value.
 */
enum class SegmentType {
    CORE,
    DISCLOSED_VENDORS,
    ALLOWED_VENDORS,
    PUBLISHER_TC,
}
