/*
 * Encodes an id range as 33 bits: a set flag bit, then the 16-bit start and end ids; write returns
 * the next free position.
 */
package com.selmemex.mobilesdk.consent3.ranges

import com.selmemex.mobilesdk.consent3.BitReader

internal class IdRangeSection(private val startId: Int, private val endId: Int): VendorRange {

    override fun write(output: BitReader?, startPos: Int): Int {
        var pos = startPos

        output!!.setBit(pos++)
        output.setInt(pos, 16, startId)
        pos += 16
        output.setInt(pos, 16, endId)

        return pos + 16
    }

    override fun getSize() = 33
}
