package com.selmemex.mobilesdk.util

import com.selmemex.mobilesdk.consent3.BitReader
import com.selmemex.mobilesdk.consent3.ranges.IdRangeSection
import com.selmemex.mobilesdk.consent3.ranges.SingleIdSection
import com.selmemex.mobilesdk.consent3.ranges.VendorRange

class VendorIdSets {

    companion object VendorIdSetsHelper {

        // 1 if the bitfield's length, the last id (0 for an empty set), differs from x, the size of
        // the shorter encoding: then the ranges are shorter and are written (TCF encoding flag)
        fun firstDiffers(vendors: Set<Int>, x: Int): Int {
            return if ((vendors.lastOrNull() ?: 0) != x) 1 else 0
        }

        // Collapses the sorted ids into single ids and runs of consecutive ids
        fun toRanges(vendorIds: Set<Int>): List<VendorRange> {

            val sortedIds = vendorIds.sorted()
            val result = mutableListOf<VendorRange>()

            var startIdx = 0
            if (sortedIds.isNotEmpty()) {
                for (i in 1 until sortedIds.size) {
                    if (sortedIds[i - 1] + 1 != sortedIds[i]) {
                        result.add(
                            if (sortedIds[startIdx] == sortedIds[i - 1])
                                SingleIdSection(sortedIds[startIdx])
                            else
                                IdRangeSection(sortedIds[startIdx], sortedIds[i - 1])
                        )
                        startIdx = i
                    }
                }
                result.add(
                    if (sortedIds[startIdx] == sortedIds[sortedIds.size - 1])
                        SingleIdSection(sortedIds[startIdx])
                    else
                        IdRangeSection(sortedIds[startIdx], sortedIds[sortedIds.size - 1])
                )
            }
            return result
        }

        // Reads a 12-bit entry count, then per entry a range flag and one or two 16-bit ids
        fun decodeVendors(initIndex: Int, bits: BitReader): Set<Int> {

            var index = initIndex
            val numEntries = bits.readBits(index, 12)
            index += 12

            val filteredVendors = mutableSetOf<Int>()

            for(i in 1..numEntries) {
                val entryBit = bits.readBit(index++)
                val firstId = bits.readBits(index, 16)
                index += 16
                if(entryBit) {
                    val secId = bits.readBits(index, 16)
                    index += 16
                    for (j in firstId..secId)
                        filteredVendors.add(j)
                } else {
                    filteredVendors.add(firstId)
                }
            }
            return filteredVendors
        }
    }

}
