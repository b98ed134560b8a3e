package com.selmemex.mobilesdk.consent3.vendors

/**
 * A vendor segment of the TC string: its vendor ids and its encoded bytes.
 */
interface BitSerializable {
    fun getVendorIds(): Set<Int>

    fun toBytes(): ByteArray

    val vendors: Set<Int>
        get() = getVendorIds()
}
