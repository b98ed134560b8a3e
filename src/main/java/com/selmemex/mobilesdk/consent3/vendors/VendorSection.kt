/*
 * Reads a vendor segment laid out as a 3-bit type, a 16-bit max vendor id and an encoding flag at
 * bit 19, followed from bit 20 by ranges or a bitfield.
 */
package com.selmemex.mobilesdk.consent3.vendors

import com.selmemex.mobilesdk.consent3.BitReader
import com.selmemex.mobilesdk.util.VendorIdSets

internal class VendorSection(private val bits: BitReader) : BitSerializable {

    fun getVersion(): Int = bits.getInt(0, 3)

    override fun getVendorIds(): Set<Int> {
        val vendors = HashSet<Int>()
        val startPos = 20

        if (isRangeEncoded()) {
            return VendorIdSets.decodeVendors(startPos, bits)
        } else {
            // In bitfield form, bit 20 + k marks vendor k + 1, so a max id of 5 scans bits 20 to
            // 24.
            for (i in startPos until startPos + getMaxVendorId()) {
                if (bits.getBit(i)) {
                    vendors.add(i - startPos + 1) // vendor ids start at 1
                }
            }
        }
        return vendors
    }

    override fun toBytes(): ByteArray = bits.toByteArray()

    fun isRangeEncoded(): Boolean = bits.getBit(19)

    fun getMaxVendorId(): Int = bits.getInt(3, 16)
}
