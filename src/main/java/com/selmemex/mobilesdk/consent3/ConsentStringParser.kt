/*
 * Turns a dot-separated consent string into ConsentSegments. Each token is Base64-decoded and its
 * segment type is read from the first three bits. Its length is then checked against a size
 * recomputed from its own contents, and only after that is it wrapped in a decoder object. The
 * first token must be the core segment, and later tokens are sorted by type into disclosed
 * vendors, allowed vendors or publisher data. Any rejected token throws and aborts the whole
 * parse.
 */
package com.selmemex.mobilesdk.consent3

import android.util.Base64
import com.selmemex.mobilesdk.consent3.vendors.VendorSection
import com.selmemex.mobilesdk.tcstring.core.ByteBufferCore
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherTcDecoder
import com.selmemex.mobilesdk.util.VendorEncoder
import com.selmemex.mobilesdk.util.VendorIdSets

internal class ConsentStringParser {

    fun parse(tcString: String) : ConsentSegments {
        if (tcString.isEmpty()) {
            throw IllegalArgumentException("Null or empty consent string passed as an argument")
        }

        // At most four tokens are accepted. A later token of the same kind overwrites an earlier
        // one.
        val tokens = tcString.split(".")

        if(tokens.size > 4) {
            throw IllegalArgumentException("Consent string is not valid!")
        }

        var coreSegment : ByteBufferCore? = null
        var allowedVendors : VendorSection? = null
        var publisherTC : PublisherTcDecoder? = null
        var disclosedVendors : VendorSection? = null

        tokens.forEachIndexed { index, token ->

            val segment = parseSegment(token)
            // A first token that decodes to a vendor or publisher segment fails this cast with
            // ClassCastException rather than IllegalArgumentException.
            if (index == 0) {
                // the first segment must be the core segment
                coreSegment = segment as ByteBufferCore
            } else {
                when (segment) {
                    is VendorSection -> {
                        // Both vendor types share VendorSection, so the three-bit type decides the
                        // field. Any type other than the disclosed one lands in allowedVendors.
                        if (segment.getVersion() == SegmentType.DISCLOSED_VENDORS.ordinal) {
                            disclosedVendors = segment
                        } else {
                            allowedVendors = segment
                        }
                    }
                    is PublisherTcDecoder -> {
                        publisherTC = segment
                    }
                }
            }
        }

        return ConsentSegments(
            coreSegment!!,
            allowedVendors,
            disclosedVendors,
            publisherTC
        )
    }

    private fun parseSegment(consentString: String): Any {
        val consentBytes = decodeSegment(consentString)

        if (consentBytes.isEmpty()) {
            throw IllegalArgumentException("Consent string decoding error. Null or empty consent bytes passed as an argument.")
        }

        val consentReader = BitReader(consentBytes)

        val type = readSegmentType(consentReader)

        if(!isValid(type, consentReader)) {
            throw IllegalArgumentException("Consent string is not valid!")
        }

        // The core segment reaches type 0 because its leading six-bit version, 2 (000010), reads
        // as 000 in the first three bits. Types 1 and 2 are vendor sections, and every other
        // value, 3 to 7, is treated as publisher data.
        return when (type) {
            0 -> {
                val version = readVersion(consentReader)
                if (version != 2) {
                    throw IllegalArgumentException("Consent string version not valid!")
                }
                ByteBufferCore(consentReader)
            }
            1, 2 -> {
                VendorSection(consentReader)
            }
            else -> {
                PublisherTcDecoder(consentReader)
            }
        }

    }

    private fun readVersion(bits: BitReader) = bits.getInt(0, 6)

    private fun computeVendorSectionLength(bits: BitReader): Int{
        val vendorSection = VendorSection(bits)

        // segment type bits + max vendor id bits + encoding type bit
        var tempLength = 3 + 16 + 1

        val ranges = VendorIdSets.toRanges(vendorSection.getVendorIds())
        tempLength += VendorEncoder.computeVendorSize(vendorSection.getVendorIds(),ranges)

        // Rounds the bit count up to whole bytes, since the decoded segment is byte-aligned; for
        // example, 45 bits becomes 45 + 8 - 5 = 48.
        return if (tempLength % Byte.SIZE_BITS != 0) tempLength + Byte.SIZE_BITS - (tempLength % Byte.SIZE_BITS) else tempLength
    }

    private fun computeCoreLength(bits: BitReader): Int {
        val coreSegment = ByteBufferCore(bits)

        val purposesConsent = coreSegment.customPurposesConsent
        val vendorsConsent = coreSegment.vendorConsents
        // some fixed bits
        var tempLength = 230
        val purposesRanges = VendorIdSets.toRanges(purposesConsent)
        val vendorsRanges = VendorIdSets.toRanges(vendorsConsent)

        tempLength += VendorEncoder.computeVendorSize(purposesConsent, purposesRanges)
        tempLength += 16 // the size of max vendor id
        tempLength += 1 // bitfield -> encoding range
        tempLength += VendorEncoder.computeVendorSize(vendorsConsent,vendorsRanges)

        tempLength += VendorEncoder.computePublisherRestrictionsSize(coreSegment.publisherRestrictions)

        return if (tempLength % Byte.SIZE_BITS != 0) tempLength + Byte.SIZE_BITS - (tempLength % Byte.SIZE_BITS) else tempLength
    }

    private fun computePublisherTcLength(bits: BitReader): Int {
        val decoder = PublisherTcDecoder(bits)

        // A publisher segment has 57 fixed bits plus two per custom purpose, so 3 custom purposes
        // give 63 bits, padded to 64.
        var tempLength = 57
        val purposesSize = decoder.numCustomPurposes * 2

        tempLength += purposesSize

        return if (tempLength % Byte.SIZE_BITS != 0) tempLength + Byte.SIZE_BITS - (tempLength % Byte.SIZE_BITS) else tempLength
    }

    private fun isValid(segmentType: Int, bits: BitReader) : Boolean {
        // The value stays -1 when a computation overruns the reader, so the length check below
        // rejects the segment.
        var totalBytes = -1

        try {
            totalBytes = when (segmentType) {
                0 -> {
                    computeCoreLength(bits)
                }
                1, 2 -> {
                    computeVendorSectionLength(bits)
                }
                else -> {
                    computePublisherTcLength(bits)
                }
            }
        }catch (e : IndexOutOfBoundsException) {
            // Cause we validate the size and a segment can be shorter than the given minimum
        }

        // Compares bit counts: the segment is valid only if its full decoded length equals the
        // expected size rounded to whole bytes, so trailing extra bytes are rejected as well.
        if(bits.getBinaryString().length != totalBytes) {
            return false
        }

        return true
    }

    private fun readSegmentType(bits: BitReader) = bits.getInt(0, 3)

    private fun decodeSegment(segment: String): ByteArray = Base64.decode(segment, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
