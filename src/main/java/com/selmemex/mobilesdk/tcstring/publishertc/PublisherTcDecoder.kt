package com.selmemex.mobilesdk.tcstring.publishertc

import com.selmemex.mobilesdk.consent3.BitReader

/**
 * Class used for reading the publisher TC segment
 *
 * @param bits The bits of the publisher TC string
 */
internal class PublisherTcDecoder(
    /**
     * The bit representation of the publisher TC string
     */
    private val bits: BitReader
) : PublisherConsentString {
    /**
     * Return the number of custom purposes
     */
    val numCustomPurposes: Int
        get() = bits.readInt(51, 6)

    /**
     * Return the bits for the purpose publisher consents
     */
    override val purposesConsent: Set<Int>
        get() {
            val results = HashSet<Int>()
            for (i in 3 until 27) {
                if (bits.readBit(i)) results.add(1 + i - 3)
            }
            return results
        }

    /**
     * Return the bits for the purpose legitimate interest
     */
    override val legIntPurposes: Set<Int>
        get() {
            val results = HashSet<Int>()
            for (i in 27 until 51) {
                if (bits.readBit(i)) results.add(1 + i - 27)
            }
            return results
        }

    /**
     * Return the custom purpose consents
     */
    override val customPurposes: Set<Int>
        get() {
            val results = HashSet<Int>()
            for (i in 57 until 57 + numCustomPurposes) {
                if (bits.readBit(i)) results.add(1 + i - 57)
            }
            return results
        }

    /**
     * Return the custom purpose legitimate interests
     */
    override val customPurposesLegInt: Set<Int>
        get() {
            val results = HashSet<Int>()
            val start = numCustomPurposes + 57
            for (i in start until numCustomPurposes + start) {
                if (bits.readBit(i)) results.add(1 + i - start)
            }
            return results
        }

    /**
     * Returns the encoded bytes
     */
    override val encodedBytes: ByteArray
        get() = bits.toByteArray()
}
