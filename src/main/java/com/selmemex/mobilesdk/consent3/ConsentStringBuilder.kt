/*
 * Collects consent values through chained setters and packs them into bit buffers: a core segment
 * plus optional allowed-vendor, disclosed-vendor and publisher segments, returned together as
 * ConsentSegments. Setters only store values. build checks every required field and throws
 * SdkNetworkException on the first missing one, then calls the private segment builders, which
 * rely on those checks for their !! operators. Each segment builder computes its bit count and
 * allocates a byte array rounded up to whole bytes. It then writes fixed-width fields at fixed bit
 * offsets and appends variable-length vendor and restriction data, with each VendorEncoder call
 * returning the next free offset.
 */
package com.selmemex.mobilesdk.consent3

import com.selmemex.mobilesdk.consent3.sections.VendorConsentString
import com.selmemex.mobilesdk.tcstring.core.CoreTcSegment
import com.selmemex.mobilesdk.tcstring.core.TcStringDecoder
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherConsentString
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherTcDecoder
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherTcEntry
import com.selmemex.mobilesdk.util.Instant
import com.selmemex.mobilesdk.util.VendorEncoder
import com.selmemex.mobilesdk.util.VendorIdSets

class ConsentStringBuilder {

    /**
     * Written into the first 6 bits of the core segment as its version field.
     */
    private val version = 2
    /**
     * lateinit rather than nullable, so build tests isInitialized and throws if the setter was
     * never called.
     */
    private lateinit var consentRecordCreated: Instant
    private lateinit var consentRecordLastUpdated: Instant
    /**
     * Null means not set; build rejects null for each of these before any encoding starts.
     */
    private var cmpId: Int? = null
    private var cmpVersion: Int? = null
    private var consentScreenId: Int? = null
    private lateinit var consentLanguage: String
    private var vendorListVersion: Int? = null
    private var tcfPolicyVersion: Int? = null
    private var isServiceSpecific: Boolean? = null
    private var useNonStandardStacks: Boolean? = null
    /**
     * Read only by membership: id k maps to bit k-1 of its fixed-width field, and ids outside that
     * width are not written.
     */
    private var specialFeaturesOptIn: MutableSet<Int>? = null
    private var purposesConsent: MutableSet<Int>? = null
    private var purposesLITransparency: MutableSet<Int>? = null
    private var purposeOneTreatment: Boolean? = null
    private var publisherCountryCode: String? = null
    private var vendorsBitField: Set<Int>? = null
    private var vendorLegIntsBitField: Set<Int>? = null
    private var pubRestrictions: Set<PublisherRestrictionEntry?>? = null
    /**
     * These drive the optional vendor segments; build creates a segment only when its set is
     * non-null.
     */
    private var disclosedVendors: Set<Int>? = null
    private var allowedVendors: Set<Int>? = null
    /**
     * When null, build passes null instead of a publisher segment.
     */
    private var publisherTC: PublisherTcEntry? = null

    /**
     * Each setter stores its argument and returns this for chaining; no value is checked until
     * build.
     */
    fun setVendorsBitField(vendorsBitField: Set<Int>): ConsentStringBuilder {
        this.vendorsBitField = vendorsBitField

        return this
    }

    fun setVendorLegIntsBitField(vendorsLegIntBitField: Set<Int>): ConsentStringBuilder {
        this.vendorLegIntsBitField = vendorsLegIntBitField

        return this
    }

    fun setVendorListVersion(vendorListVersion: Int): ConsentStringBuilder {
        this.vendorListVersion = vendorListVersion

        return this
    }

    fun setSpecialFeaturesOptIn(specialFeaturesOptIn: Set<Int>): ConsentStringBuilder {
        this.specialFeaturesOptIn = specialFeaturesOptIn as MutableSet<Int>

        return this
    }

    fun setTcfPolicyVersion(tcfPolicyVersion: Int): ConsentStringBuilder {
        this.tcfPolicyVersion = tcfPolicyVersion

        return this
    }

    fun setUseNonStandardStacks(useNonStandardStacks: Boolean): ConsentStringBuilder {
        this.useNonStandardStacks = useNonStandardStacks

        return this
    }

    fun setPurposesLITransparency(purposesLITransparency: Set<Int>): ConsentStringBuilder {
        this.purposesLITransparency = purposesLITransparency as MutableSet<Int>

        return this
    }

    fun setPurposesConsent(purposesConsent: Set<Int>): ConsentStringBuilder {
        this.purposesConsent = purposesConsent as MutableSet<Int>

        return this
    }

    fun setPurposeOneTreatment(purposeOneTreatment: Boolean): ConsentStringBuilder {
        this.purposeOneTreatment = purposeOneTreatment

        return this
    }

    /**
     * Accepts null, but build throws if the country code is still null at that point.
     */
    fun setPublisherCountryCode(publisherCountryCode: String?): ConsentStringBuilder {
        this.publisherCountryCode = publisherCountryCode

        return this
    }

    fun setConsentScreenId(consentScreenId: Int): ConsentStringBuilder {
        this.consentScreenId = consentScreenId

        return this
    }

    fun setConsentLanguage(consentLanguage: String): ConsentStringBuilder {
        this.consentLanguage = consentLanguage

        return this
    }

    fun setIsServiceSpecific(isServiceSpecific: Boolean): ConsentStringBuilder {
        this.isServiceSpecific = isServiceSpecific

        return this
    }

    fun setConsentRecordCreated(consentRecordCreated: Instant): ConsentStringBuilder {
        this.consentRecordCreated = consentRecordCreated

        return this
    }

    fun setConsentRecordLastUpdated(consentRecordUpdated: Instant): ConsentStringBuilder {
        this.consentRecordLastUpdated = consentRecordUpdated

        return this
    }

    fun setCmpId(cmpId: Int): ConsentStringBuilder {
        this.cmpId = cmpId

        return this
    }

    fun setCmpVersion(cmpVersion: Int): ConsentStringBuilder {
        this.cmpVersion = cmpVersion

        return this
    }

    fun setPubRestrictions(restrictions: Set<PublisherRestrictionEntry?>): ConsentStringBuilder {
        this.pubRestrictions = restrictions

        return this
    }

    fun setPublisherTC(
        publisherTC: PublisherTcEntry
    ): ConsentStringBuilder {
        this.publisherTC = publisherTC
        return this
    }

    /**
     * Builds a ConsentSegments object
     *
     * @throws SdkNetworkException if a required field is not set
     */
    fun build(): ConsentSegments {
        // Checks run in this order and stop at the first missing field, so the exception names
        // only that one.
        if(!this::consentRecordCreated.isInitialized) {
            throw SdkNetworkException("ConsentRecordCreated is not initialized!")
        }

        if (!this::consentRecordLastUpdated.isInitialized) {
            throw SdkNetworkException("ConsentRecordLastUpdated is not initialized!")
        }

        if(!this::consentLanguage.isInitialized) {
            throw SdkNetworkException("ConsentLanguage is not initialized!")
        }

        if(cmpId == null) {
            throw SdkNetworkException("cmpID is not initialized!")
        }

        if(cmpVersion == null) {
            throw SdkNetworkException("cmpVersion is not initialized!")
        }

        if(consentScreenId == null) {
            throw SdkNetworkException("consentScreenID is not initialized!")
        }

        if(vendorListVersion == null) {
            throw SdkNetworkException("vendorListVersion is not initialized!")
        }

        if(tcfPolicyVersion == null) {
            throw SdkNetworkException("tcfPolicyVersion is not initialized!")
        }

        if(useNonStandardStacks == null) {
            throw SdkNetworkException("useNonStandardStacks is not initialized!")
        }

        if(specialFeaturesOptIn == null) {
            throw SdkNetworkException("specialFeaturesOptIn is not initialized!")
        }

        if(purposesConsent == null) {
            throw SdkNetworkException("purposesConsent is not initialized!")
        }

        if(purposesLITransparency == null) {
            throw SdkNetworkException("purposesLITransparency is not initialized!")
        }

        if(isServiceSpecific == null) {
            throw SdkNetworkException("isServiceSpecific is not initialized!")
        }

        if(purposeOneTreatment == null) {
            throw SdkNetworkException("purposeOneTreatment is not initialized!")
        }

        if(publisherCountryCode == null) {
            throw SdkNetworkException("publisherCountryCode is not initialized!")
        }

        if(vendorsBitField == null) {
            throw SdkNetworkException("vendorsBitField is not initialized!")
        }

        if(vendorLegIntsBitField == null) {
            throw SdkNetworkException("vendorLegIntsBitField is not initialized!")
        }

        if(pubRestrictions == null) {
            throw SdkNetworkException("pubRestrictions is not initialized!")
        }
        /**
         * build core segment
         * Mandatory
         */
        val coreSegment = buildCoreSegment()
        // buildVendorSegment reads the field itself by its flag, so false selects allowedVendors
        // and true selects disclosedVendors.
        val allowedVendorsBitField = allowedVendors?.let {
            buildVendorSegment(false)
        }
        val disclosedVendorsBitField =  disclosedVendors?.let {
            buildVendorSegment(true)
        }

        val publisherTCSegment = publisherTC?.let {
            buildPublisherSegment()
        }

        return ConsentSegments(coreSegment, allowedVendorsBitField,disclosedVendorsBitField,publisherTCSegment)
    }

    /**
     * Builds a CoreSegment.
     *
     * @return The CoreTcSegment created from the data set in this builder.
     */
    private fun buildCoreSegment(): CoreTcSegment {
        // The ranges and sizes computed from VendorIdSets decide both the buffer length and which
        // encoding each vendor section uses below.
        val vendorIdSetHelper = VendorIdSets

        val vendorsBitFieldSet = vendorsBitField!!
        val vendorsBitFieldRanges = vendorIdSetHelper.toRanges(vendorsBitFieldSet)

        val vendorsLegIntBitFieldSet = vendorLegIntsBitField!!
        val vendorsLegIntBitFieldRanges = vendorIdSetHelper.toRanges(vendorsLegIntBitFieldSet)

        // The two vendor section sizes from computeVendorSize are added to the fixed bits to size
        // the buffer.
        val vendorsBitFieldSize = VendorEncoder.computeVendorSize(
            vendorsBitFieldSet,
            vendorsBitFieldRanges
        )
        val vendorsLegIntBitFieldSize = VendorEncoder.computeVendorSize(
            vendorsLegIntBitFieldSet,
            vendorsLegIntBitFieldRanges
        )

        // 230 fixed bits, then the 16-bit max vendor id and 1-bit encoding flag of the legitimate interest vendors
        val bitCount =
            230 + 16 + 1 + vendorsBitFieldSize + vendorsLegIntBitFieldSize +
                    VendorEncoder.computePublisherRestrictionsSize(pubRestrictions)

        // Rounds the bit count up to whole bytes; for example, 300 bits gives 37 + 1 = 38 bytes.
        val bitReader =
            BitReader(ByteArray(bitCount / 8 + if (bitCount % 8 == 0) 0 else 1))
        // Fixed layout: version 0-5, created 6-41, last updated 42-77, cmpId 78-89, cmpVersion
        // 90-101, screen id 102-107, language 108-119, list version 120-131, policy version
        // 132-137.
        bitReader.writeInt(0, 6, version)
        bitReader.writeInstant(
            6,
            36,
            consentRecordCreated
        )
        bitReader.writeInstant(
            42,
            36,
            consentRecordLastUpdated
        )
        // These !! operators are covered by the null checks in build, which must run before this
        // method.
        bitReader.writeInt(78, 12, cmpId!!)
        bitReader.writeInt(90, 12, cmpVersion!!)
        bitReader.writeInt(102, 6, consentScreenId!!)
        bitReader.writeString(
            108,
            12,
            consentLanguage
        )
        bitReader.writeInt(
            120,
            12,
            vendorListVersion!!
        )
        bitReader.writeInt(
            132,
            6,
            tcfPolicyVersion!!
        )
        // Bits 138 and 139 hold isServiceSpecific and useNonStandardStacks, each written
        // explicitly as set or unset.
        if(isServiceSpecific!!) {
            bitReader.setBit(138)
        } else {
            bitReader.unsetBit(138)
        }
        if(useNonStandardStacks!!) {
            bitReader.setBit(139)
        } else {
            bitReader.unsetBit(139)
        }

        // Special feature id k sets bit 139 + k, so ids 1..12 fill bits 140-151; for example, ids
        // {1, 3} set bits 140 and 142.
        val specialFeaturesOptInLength = 12

        for (i in 0 until specialFeaturesOptInLength) {
            if (specialFeaturesOptIn!!.contains(i + 1)) {
                bitReader.setBit(i + 140)
            } else {
                bitReader.unsetBit(i + 140)
            }
        }

        val purposesConsentLength = 24
        // Purpose id k sets bit 151 + k for ids 1..24, giving bits 152-175; LI transparency below
        // uses bits 176-199 the same way.
        for (i in 0 until purposesConsentLength) {
            if (purposesConsent!!.contains(i + 1)) {
                bitReader.setBit(i + 152)
            } else {
                bitReader.unsetBit(i + 152)
            }
        }

        val purposesLITransparencyLength = 24

        for (i in 0 until purposesLITransparencyLength) {
            if (purposesLITransparency!!.contains(i + 1)) {
                bitReader.setBit(i + 176)
            } else {
                bitReader.unsetBit(i + 176)
            }
        }
        // Bit 200 holds purposeOneTreatment; the country code then takes 12 bits from 201 to 212.
        if(purposeOneTreatment!!) {
            bitReader.setBit(200)
        } else {
            bitReader.unsetBit(200)
        }
        bitReader.writeString(
            201,
            12,
            publisherCountryCode
        )

        // The max vendor id at bits 213-228 is the set's last element in iteration order, or 0
        // when empty. It equals the largest id only when the set iterates in ascending order.
        bitReader.writeInt(
            213,
            16,
            vendorsBitFieldSet.lastOrNull() ?: 0
        )
        val bitsAfterVendorIdsBitfieldOffset = 213 + 16

        val bitsAfterVendorIdsBitfieldDataOffset: Int
        // Bit 229 selects the encoding: when firstDiffers returns 1 for the set and its size, the
        // bit is set and ranges follow; otherwise it is cleared and a bitfield follows. Either
        // encoder returns the first offset after its data.
        if (vendorIdSetHelper.firstDiffers(
                vendorsBitFieldSet,
                vendorsBitFieldSize
            ) == 1
        ) {
            bitReader.setBit(bitsAfterVendorIdsBitfieldOffset)

            bitsAfterVendorIdsBitfieldDataOffset = VendorEncoder.encodeRanges(
                bits = bitReader,
                offset = bitsAfterVendorIdsBitfieldOffset + 1,
                ranges = vendorsBitFieldRanges
            )
        } else {
            bitReader.unsetBit(bitsAfterVendorIdsBitfieldOffset)
            bitsAfterVendorIdsBitfieldDataOffset = VendorEncoder.encodeVendorBits(
                bits = bitReader,
                offset = bitsAfterVendorIdsBitfieldOffset + 1,
                vendorsBitField = vendorsBitFieldSet
            )
        }
        // From here on, offsets depend on the first vendor section's length, so the legitimate
        // interest max id starts at the returned offset instead of a fixed position.
        bitReader.writeInt(
            bitsAfterVendorIdsBitfieldDataOffset,
            16,
            vendorsLegIntBitFieldSet.lastOrNull() ?: 0
        )
        val bitsAfterLegIntVendorIdsBitfieldOffset =
            bitsAfterVendorIdsBitfieldDataOffset + 16

        val bitsAfterLegIntVendorIdsBitfieldDataOffset: Int
        // Uses the same flag-then-data pattern as the consent vendors, with the flag one bit after
        // the 16-bit max id.
        if (vendorIdSetHelper.firstDiffers(
                vendorsLegIntBitFieldSet,
                vendorsLegIntBitFieldSize
            ) == 1
        ) {
            bitReader.setBit(bitsAfterLegIntVendorIdsBitfieldOffset)

            bitsAfterLegIntVendorIdsBitfieldDataOffset = VendorEncoder.encodeRanges(
                bits = bitReader,
                offset = bitsAfterLegIntVendorIdsBitfieldOffset + 1,
                ranges = vendorsLegIntBitFieldRanges
            )
        } else {
            bitReader.unsetBit(bitsAfterLegIntVendorIdsBitfieldOffset)
            bitsAfterLegIntVendorIdsBitfieldDataOffset = VendorEncoder.encodeVendorBits(
                bits = bitReader,
                offset = bitsAfterLegIntVendorIdsBitfieldOffset + 1,
                vendorsBitField = vendorsLegIntBitFieldSet
            )
        }

        // Restrictions are a 12-bit count, then for each entry a 6-bit purpose id, a 2-bit type
        // and range-encoded vendors. A null entry is written as purpose 0 and type 0 with an empty
        // range list.
        bitReader.writeInt(
            bitsAfterLegIntVendorIdsBitfieldDataOffset,
            12,
            pubRestrictions?.size ?: 0
        )
        var offset = bitsAfterLegIntVendorIdsBitfieldDataOffset + 12

        for (entry in pubRestrictions.orEmpty()) {
            bitReader.writeInt(offset, 6, entry?.purposeId ?: 0)
            offset += 6

            bitReader.writeInt(offset, 2, entry?.restrictionType ?: 0)
            offset += 2
            offset = VendorEncoder.encodeRanges(
                bits = bitReader,
                offset = offset,
                ranges = vendorIdSetHelper.toRanges(entry?.vendors.orEmpty())
            )
        }

        // The filled buffer is wrapped in TcStringDecoder, which is returned as the CoreTcSegment.
        return TcStringDecoder(bitReader)
    }

    /**
     * Builds a Publisher TC Segment
     */
    private fun buildPublisherSegment(): PublisherConsentString {
        val pubTC = publisherTC
        // 3-bit segment type, two 24-bit purpose fields and a 6-bit count of custom purposes
        val bitCount = (pubTC?.numOfCustomPurposes ?: 0) * 2 + 57
        // For example, 5 custom purposes give 10 + 57 = 67 bits, stored in 9 bytes.
        val bits = BitReader(ByteArray(bitCount / 8 + if (bitCount % 8 == 0) 0 else 1))
        // The segment type is the enum ordinal in 3 bits, so reordering SegmentType changes the
        // encoded value.
        bits.writeInt(0, 3, SegmentType.PUBLISHER_TC.ordinal)
        // If pubPurposes is null, bits 3-26 keep the zeros of the new array, and the offset still
        // advances past them.
        pubTC?.pubPurposes?.let { pubPurposes ->
            for (i in 0 until 24) {
                if (pubPurposes.contains(i + 1)) {
                    bits.setBit(3 + i)
                } else {
                    bits.unsetBit(3 + i)
                }
            }
        }

        var nextWriteOffset = 3 + 24
        pubTC?.pubPurposesLI?.let { pubPurposesLI ->
            for (i in 0 until 24) {
                if (pubPurposesLI.contains(i + 1)) {
                    bits.setBit(nextWriteOffset + i)
                } else {
                    bits.unsetBit(nextWriteOffset + i)
                }
            }
        }
        nextWriteOffset += 24

        // The custom purpose count sits at bits 51-56. One bit per custom id 1..count follows,
        // consent bits first and then LI bits.
        bits.writeInt(nextWriteOffset, 6, pubTC?.numOfCustomPurposes ?: 0)
        nextWriteOffset += 6
        pubTC?.pubCustomPurposes?.let { pubCustomPurposes ->
            for (i in 1..(pubTC?.numOfCustomPurposes ?: 0)) {
                if (pubCustomPurposes.contains(i)) {
                    bits.setBit(nextWriteOffset)
                } else {
                    bits.unsetBit(nextWriteOffset)
                }
                nextWriteOffset++
            }
        }
        pubTC?.pubCustomPurposesLI?.let { pubCustomPurposesLI ->
            for (i in 1..(pubTC?.numOfCustomPurposes ?: 0)) {
                if (pubCustomPurposesLI.contains(i)) {
                    bits.setBit(nextWriteOffset)
                } else {
                    bits.unsetBit(nextWriteOffset)
                }
                nextWriteOffset++
            }
        }
        return PublisherTcDecoder(bits)
    }

    /**
     * Builds an allowed or disclosed vendors segment; the flag picks both the source set and the
     * segment type written in the first 3 bits.
     */
    private fun buildVendorSegment(isDisclosedVendor: Boolean): VendorConsentString {
        val vendorIdSetHelper = VendorIdSets
        val vendors = if(isDisclosedVendor) disclosedVendors else allowedVendors
        val vendorsSet = vendors!!

        val vendorsRanges = vendorIdSetHelper.toRanges(vendors)
        val vendorsSize = VendorEncoder.computeVendorSize(vendors, vendorsRanges)

        // SegmentType 3bits + MaxVendorId 16bits + IsRangeEncoded
        val bitCount = 3 + 16 + 1 + vendorsSize
        // For example, a vendorsSize of 10 gives 3 + 16 + 1 + 10 = 30 bits and a 4-byte buffer.
        val bitReader = BitReader(ByteArray(bitCount / 8 + if (bitCount % 8 == 0) 0 else 1))
        val type = if(isDisclosedVendor) {SegmentType.DISCLOSED_VENDORS} else {SegmentType.ALLOWED_VENDORS}

        bitReader.writeInt(0, 3, type.ordinal)
        val maxVendorId = if(isDisclosedVendor) {
            disclosedVendors?.lastOrNull()?: 0
        } else {
            allowedVendors?.lastOrNull() ?: 0
        }
        bitReader.writeInt(3, 16, maxVendorId)
        // Bit 19 is the range flag chosen by firstDiffers, as in the core segment. Vendor data
        // starts at bit 20, and the returned end offset is not used because nothing follows.
        if (vendorIdSetHelper.firstDiffers(vendorsSet, vendorsSize) == 1) {
            bitReader.setBit(19)
            VendorEncoder.encodeRanges(bitReader, 20, vendorsRanges)
        } else {
            bitReader.unsetBit(19)
            VendorEncoder.encodeVendorBits(bitReader, 20, vendorsSet)
        }
        // The vendor buffer is returned wrapped in VendorConsentString, which build stores as a
        // BitSerializable.
        return VendorConsentString(bitReader)
    }
}
