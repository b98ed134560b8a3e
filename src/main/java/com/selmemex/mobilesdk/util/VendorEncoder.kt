package com.selmemex.mobilesdk.util

import com.selmemex.mobilesdk.consent3.BitReader
import com.selmemex.mobilesdk.consent3.ranges.VendorRange
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import kotlin.math.min

internal class VendorEncoder {
  companion object {
      // 12 bits for the number of entries plus the bits of every range.
      private fun computeRangesSize(ranges: List<VendorRange>): Int =
          12 + ranges.sumBy { it.getSize() }

      fun encodeRanges(bits: BitReader, offset: Int, ranges: List<VendorRange>): Int {
          var currentOffset = offset
          // The entry count takes 12 bits, so at most 4095 ranges can be represented.
          bits.writeBits(currentOffset, 12, ranges.size)
          currentOffset += 12
          ranges.forEach {
              // Each range writes its own bits and returns the offset just past them.
              currentOffset = it.write(bits, currentOffset)
          }
          return currentOffset
      }

      // One bit per vendor id, from id 1 up to the last id of the set.
      fun encodeVendorBits(bits: BitReader, offset: Int, vendorsBitField: Set<Int>): Int {
          // The set's last element is taken as the highest id, so the set must iterate in
          // ascending order; an empty set writes no bits.
          val vendorLimit = vendorsBitField.lastOrNull() ?: 0
          (0 until vendorLimit).forEach {
              val adjustedIndex = it + offset
              // Vendor id it + 1 goes to bit offset + it, so id 1 is the first bit.
              if (vendorsBitField.contains(it + 1)) {
                  bits.setBit(adjustedIndex)
              } else {
                  bits.clearBit(adjustedIndex)
              }
          }
          // Offset 10 with last id 5 returns 15.
          return offset + (vendorsBitField.lastOrNull() ?: 0)
      }

      // 12 bits for the count, then 8 bits plus the range encoding for each restriction.
      fun computePublisherRestrictionsSize(restrictions: Set<PublisherRestrictionEntry?>?): Int =
          12 + (
                  restrictions?.sumBy {
                      val vendors = it?.vendors ?: emptySet()
                      // Each restriction costs 8 bits plus its vendors encoded as ranges; null
                      // vendors count as an empty set.
                      8 + VendorIdSets.toRanges(vendors).let { computeRangesSize(it) }
                  } ?: 0)

      // The shorter of the two encodings, which is the one written.
      fun computeVendorSize(vendorBits: Set<Int>, vendorRanges: List<VendorRange>): Int =
          min(vendorBits.lastOrNull() ?: 0, computeRangesSize(vendorRanges))

      fun restrictionString(restriction: PublisherRestrictionEntry): String =
          StringBuilder().also { sb ->
              val limit = restriction.vendors?.lastOrNull() ?: 0
              (0 until limit).forEach {
                  sb.append(if (restriction.vendors!!.contains(it + 1)) restriction.restrictionType else "_")
              }
          }.toString()

      fun bitString(i: Int, set: Set<Int>?): String {
          val sb = StringBuilder()
          (0 until i).forEach { x ->
              val bit = x + 1
              // Position x stands for vendor id x + 1.
              sb.append(if (set!!.contains(bit)) "1" else "0")
          }
          return sb.toString()
      }
  }
}
