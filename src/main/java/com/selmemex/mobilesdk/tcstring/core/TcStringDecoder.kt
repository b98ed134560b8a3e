package com.selmemex.mobilesdk.tcstring.core

import com.selmemex.mobilesdk.consent3.BitReader
import com.selmemex.mobilesdk.util.Instant
import com.selmemex.mobilesdk.util.VendorEncoder
import com.selmemex.mobilesdk.util.VendorIdSets

/**
 * Main class for querying the TC data
 *
 * @param bits Bit representation of the tc string
 */
internal class TcStringDecoder(
    /**
     * Bit representation of the tc string
     */
    private val bits: BitReader
) : CoreTcSegment {
    /**
     * Date when the TC string was formed
     */
    override val created: Instant
        get() = bits.readInstant(6,
            36
        )

    /**
     * Return the last updated date for the TC string
     */
    override val lastUpdated: Instant
        get() = bits.readInstant(
            42,
            36
        )

    /**
     * Return the Consent Management Platform (CMP) ID
     */
    override val cmpId: Int
        get() = bits.readInt(78,
            12
        )

    /**
     * Return the Consent Management Platform (CMP) Version
     */
    override val cmpVersion: Int
        get() = bits.readInt(90,
            12
        )

    /**
     * Return the Consent Screen
     */
    override val consentScreen: Int
        get() = bits.readInt(102,
            6
        )

    /**
     * Return the Purpose one treatment
     */
    override val isPurposeOneTreated: Boolean
        get() = bits.readBit(
            200
        )

    /**
     * Return the Service Specific Version
     */
    override val isServiceSpecific: Boolean
        get() = bits.readBit(
            138
        )

    /**
     * Return use non standard stacks
     */
    override val isNonStandardStacks: Boolean
        get() = bits.readBit(
            139
        )

    /**
     * Return the special feature optins
     */
    override val specialFeatureOptIns: Set<Int>
        get() {
            val result: MutableSet<Int> = HashSet()
            for (i in 140 until 152) {
                if (bits.readBit(i)) result.add(i - 140 + 1)
            }
            return result
        }

    /**
     * Return the purposes consented
     */
    override val purposePublisherConsent: Set<Int>
        get() {
            val result: MutableSet<Int> = HashSet()
            for (i in 152 until 176) {
                if (bits.readBit(i)) result.add(i - 152 + 1)
            }
            return result
        }

    /**
     * Return with legit interest
     */
    override val purposesLegInt: Set<Int>
        get() {
            val result: MutableSet<Int> = HashSet()

            val rangeStart = 176
            for (i in rangeStart until 200) {
                if (bits.readBit(i)) result.add(i - rangeStart + 1)
            }
            return result
        }

    /**
     * Return custom purposes
     */
    override val customPurposesConsent: Set<Int>
        get() {
            return if (isCustomPurposesRangeEncoded) VendorIdSets.decodeVendors(230, bits) else {
                val result: MutableSet<Int> = HashSet()
                for (i in 230 until 230 + pubCustomPurposesRangeSize) {
                    if (bits.readBit(i)) result.add(i - 230 + 1)
                }
                result
            }
        }

    /**
     * Return the TCF policy version
     */
    override val tcfPolicyVersion: Int
        get() = bits.readInt(132,
            6
        )

    /**
     * Return the version of the GVL of the TC string
     */
    override val vendorListVersion: Int
        get() = bits.readInt(120,
            12
        )

    /**
     * Returns the language of the string
     */
    override val consentLanguage: String
        get() = bits.readSixBitString(108,
                12
            ).lowercase()


    /**
     * Returns the publisher country code of the TC
     */
    override val publisherCountryCode: String
        get() = bits.readSixBitString(201,
                12
            ).uppercase()

    /**
     * Return the set of encoded vendor ids that have given consent in set
     */
    override val vendorConsents: Set<Int>
        get() {
            val offset = publisherRestrictionsStart
            return if (isVendorsRangeEncoded) {
                VendorIdSets.decodeVendors(offset, bits)
            } else {
                val result: MutableSet<Int> = HashSet()
                for (i in offset until offset + vendorRangeSize) {
                    if (bits.readBit(i)) result.add(i - offset + 1)
                }
                result
            }
        }

    /**
     * Publisher restrictions: a 12 bit count, then per restriction a 6 bit purpose id,
     * a 2 bit restriction type and a 12 bit count of single ids or id ranges
     */
    override val publisherRestrictions: Set<PublisherRestrictionEntry>
        get() {
            val result: MutableSet<PublisherRestrictionEntry> = HashSet()
            val start = publisherSectionOffset
            val bitLength = bits.toByteArray().size * 8
            if (start + 12 > bitLength) return result
            val numRestrictions = bits.readInt(start, 12)
            var offset = start + 12
            for (i in 1..numRestrictions) {
                if (offset + 20 > bitLength) break
                val purposeId = bits.readInt(offset, 6)
                offset += 6
                val restrictionType = bits.readInt(offset, 2)
                offset += 2
                val numEntries = bits.readInt(offset, 12)
                val ranges: MutableSet<Int> = LinkedHashSet()
                offset += 12
                for (j in 1..numEntries) {
                    if (offset + 17 > bitLength) break
                    val singleOrRange = bits.readBit(offset)
                    var entryOffset = offset + 1
                    val startRange = bits.readInt(entryOffset, 16)
                    if (singleOrRange) {
                        entryOffset += 16
                        if (entryOffset + 16 > bitLength) break
                        val endRange = bits.readInt(entryOffset, 16)
                        (startRange..endRange).forEach { v -> ranges.add(v) }
                    } else {
                        ranges.add(
                            startRange
                        )
                    }
                    offset = entryOffset + 16
                }
                result.add(PublisherRestrictionEntry(purposeId, restrictionType, ranges))
            }
            return result
        }

    /**
     * Whether the vendors are range encoded
     */
    val isVendorsRangeEncoded: Boolean
        get() = bits.readBit(vendorSectionStart)

    /**
     * Return if the custom purposes use a range encoding
     */
    val isCustomPurposesRangeEncoded: Boolean
        get() = bits.readBit(229)

    /**
     * Return range size for bitfield vendor
     */
    val vendorRangeSize: Int
        get() = bits.readInt(vendorSectionEnd, 16)

    /**
     * Return range size for the custom purposes bitfield
     */
    val pubCustomPurposesRangeSize: Int
        get() = bits.readInt(213, 16)

    /**
     * Index of the vendor range encoding flag
     */
    private val vendorSectionStart: Int
        get() = vendorSectionEnd + 16

    /**
     * End index of the custom purposes section
     */
    private val vendorSectionEnd: Int
        get() {
            val customRangeSize = if (isCustomPurposesRangeEncoded) {
                val ids = customPurposesConsent
                VendorEncoder.computeVendorSize(ids, VendorIdSets.toRanges(ids))
            } else
                pubCustomPurposesRangeSize
            return customRangeSize + 230
        }

    /**
     * Vendor section start
     */
    private val publisherRestrictionsStart: Int
        get() = vendorSectionStart + 1

    /**
     * Publisher restrictions section offset
     */
    private val publisherSectionOffset: Int get() {
        val offset = if (isVendorsRangeEncoded) {
            val ids = vendorConsents
            VendorEncoder.computeVendorSize(ids, VendorIdSets.toRanges(ids))
        } else {
            vendorRangeSize
        }
        return publisherRestrictionsStart + offset
    }

    /**
     * Returns the encoded bytes
     */
    override val encodedBytes: ByteArray
        get() = bits.toByteArray()
}
