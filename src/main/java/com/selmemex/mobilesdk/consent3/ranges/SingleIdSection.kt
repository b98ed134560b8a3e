/*
 * Encodes one id as 17 bits: a cleared flag bit, then the 16-bit id; write returns the next free
 * position.
 */
package com.selmemex.mobilesdk.consent3.ranges

import com.selmemex.mobilesdk.consent3.BitReader

internal class SingleIdSection(private val vendorId: Int): VendorRange {

    override fun write(output: BitReader?, startPos: Int): Int {
        var pos = startPos

        output!!.unsetBit(pos++)
        output.setInt(pos, 16, vendorId)

        return pos + 16
    }

    override fun getSize() = 17
}
