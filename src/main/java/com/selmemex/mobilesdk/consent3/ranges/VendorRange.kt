package com.selmemex.mobilesdk.consent3.ranges

import com.selmemex.mobilesdk.consent3.BitReader

/**
 * One entry of a range-encoded vendor list: a single id or a run of ids.
 */
interface VendorRange {
    /** Writes the entry at startPos and returns the position just past it. */
    fun write(output: BitReader?, startPos: Int): Int

    /** Size of the entry in bits. */
    fun getSize(): Int
}
