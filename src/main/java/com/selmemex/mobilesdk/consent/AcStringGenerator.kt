/*
 * Builds a string of the prefix 1~ followed by the given ids joined with dots, or only 1~ when
 * there are no ids.
 */
package com.selmemex.mobilesdk.consent

class AcStringGenerator {

    suspend fun buildAcString(vendorIds: Set<Int>?): String {
        val result = if (vendorIds.isNullOrEmpty())
            createBuilder()
        else {
            createBuilder().also {
                vendorIds.forEach { id ->
                    it.append(id)
                    it.append(".")
                }
                // Removes the dot left after the last id, so {3, 7} gives 1~3.7.
                it.setLength(it.length - 1)
            }
        }
        return result.toString()
    }

    private suspend fun createBuilder() = StringBuilder().also { it.append(1).append("~") }
}
