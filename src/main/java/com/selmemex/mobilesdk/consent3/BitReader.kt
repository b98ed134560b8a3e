/*
 * Bit-level view over a byte array holding a TC string segment. Bit 0 is the top bit of byte 0.
 * Reads assemble bits into Int or Long values, most significant first. Writes go bit by bit
 * through setBit and clearBit and change the wrapped array in place. Range checks sit only in
 * readBit, setBit and clearBit, so a multi-bit read or write that runs past the end throws
 * IndexOutOfBoundsException at the first bit outside. A write that throws has already written the
 * bits before that bit.
 */
package com.selmemex.mobilesdk.consent3

import com.selmemex.mobilesdk.util.Instant

/**
 * Reads and writes a TC string segment bit by bit, most significant bit of each byte first.
 * Several names stand for one operation (getInt = readInt = readBits, writeInt = setInt =
 * writeBits, unsetBit = clearBit, getBit = readBit).
 */
class BitReader(private val bytes: ByteArray) {

    /**
     * Derived from the array on each use; the array's size never changes.
     */
    private val bitLength: Int get() = bytes.size * 8

    fun readBit(index: Int): Boolean {
        if (index < 0 || index >= bitLength) throw IndexOutOfBoundsException("Bit $index outside $bitLength bits")
        // Example: index 10 is byte 1, shifted right by 7 - 2 = 5. toInt sign-extends a negative
        // byte, but the and 1 keeps only the single shifted-down bit.
        return (bytes[index / 8].toInt() shr (7 - index % 8)) and 1 == 1
    }

    fun getBit(index: Int): Boolean = readBit(index)

    fun readBits(offset: Int, length: Int): Int {
        var value = 0
        // A length of 0 returns 0. Above 31, the earliest bits are shifted out of the Int.
        for (i in 0 until length) {
            // Example: bits 1, 0, 1 from offset give 0b101 = 5.
            value = (value shl 1) or (if (readBit(offset + i)) 1 else 0)
        }
        return value
    }

    fun readInt(offset: Int, length: Int): Int = readBits(offset, length)

    fun getInt(offset: Int, length: Int): Int = readBits(offset, length)

    private fun readLong(offset: Int, length: Int): Long {
        var value = 0L
        for (i in 0 until length) {
            // Same as readBits but accumulates into a Long, for fields wider than 31 bits such as
            // timestamps.
            value = (value shl 1) or (if (readBit(offset + i)) 1L else 0L)
        }
        return value
    }

    /** A TCF timestamp: deciseconds since the epoch. */
    fun readInstant(offset: Int, length: Int): Instant = Instant.fromMillis(readLong(offset, length) * 100)

    /** Letters coded in 6 bits each, 'A' = 0. */
    fun readSixBitString(offset: Int, length: Int): String {
        val sb = StringBuilder()
        var pos = offset
        // Only whole 6-bit groups are read: length 13 gives two letters and ignores the last bit.
        while (pos + 6 <= offset + length) {
            // Example: 7 gives 'H'. Values 26 to 63 give characters past 'Z'.
            sb.append('A' + readBits(pos, 6))
            pos += 6
        }
        return sb.toString()
    }

    fun setBit(index: Int) {
        if (index < 0 || index >= bitLength) throw IndexOutOfBoundsException("Bit $index outside $bitLength bits")
        // Or with a one-bit mask, leaving the other seven bits of the byte as they were.
        bytes[index / 8] = (bytes[index / 8].toInt() or (1 shl (7 - index % 8))).toByte()
    }

    fun clearBit(index: Int) {
        if (index < 0 || index >= bitLength) throw IndexOutOfBoundsException("Bit $index outside $bitLength bits")
        // And with the inverted mask clears just that bit.
        bytes[index / 8] = (bytes[index / 8].toInt() and (1 shl (7 - index % 8)).inv()).toByte()
    }

    fun unsetBit(index: Int) = clearBit(index)

    private fun writeLong(offset: Int, length: Int, value: Long) {
        for (i in 0 until length) {
            // Field bit i takes bit length-1-i of value, so the most significant bit is written
            // first. Bits of value above length are ignored.
            if ((value shr (length - 1 - i)) and 1L == 1L) setBit(offset + i) else clearBit(offset + i)
        }
    }

    fun writeBits(offset: Int, length: Int, value: Int) {
        // Checked only for lengths under 32: length 6 accepts 0 to 63 and throws for 64. With 32
        // or more, any Int passes, and a negative value is written in its sign-extended Long form.
        if (length < 32 && (value < 0 || value >= (1 shl length))) {
            throw IllegalArgumentException("$value does not fit in $length bits")
        }
        writeLong(offset, length, value.toLong())
    }

    fun writeInt(offset: Int, length: Int, value: Int) = writeBits(offset, length, value)

    fun setInt(offset: Int, length: Int, value: Int) = writeBits(offset, length, value)

    /**
     * millis / 100 truncates to deciseconds, so readInstant gives the time rounded down to 100 ms.
     */
    fun writeInstant(offset: Int, length: Int, instant: Instant) = writeLong(offset, length, instant.millis / 100)

    /** Writes length / 6 letters; a null or short string is padded with 'A'. */
    fun writeString(offset: Int, length: Int, value: String?) {
        // Uppercased first, so "en" is written as "EN".
        val text = value.orEmpty().uppercase()
        for (i in 0 until length / 6) {
            val c = text.getOrNull(i)
            // A missing character or one outside A..Z becomes 0, which reads back as 'A'.
            val code = if (c != null && c in 'A'..'Z') c - 'A' else 0
            writeBits(offset + i * 6, 6, code)
        }
    }

    fun getBinaryString(): String {
        val sb = StringBuilder(bitLength)
        // One character per bit across the whole array, '1' or '0', in the same order readBit
        // uses.
        for (i in 0 until bitLength) sb.append(if (readBit(i)) '1' else '0')
        return sb.toString()
    }

    /**
     * Returns a copy, so later writes do not reach the returned array; the array passed to the
     * constructor is the one that writes change.
     */
    fun toByteArray(): ByteArray = bytes.copyOf()
}
