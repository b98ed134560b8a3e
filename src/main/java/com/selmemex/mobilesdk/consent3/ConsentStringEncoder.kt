/*
 * Builds a dot-separated consent string: the core segment's bytes come first, then the
 * disclosed-vendor, allowed-vendor and publisher segments in that order, each only when present,
 * all Base64 encoded URL-safe without padding or line breaks.
 */
package com.selmemex.mobilesdk.consent3

import android.util.Base64

internal class ConsentStringEncoder {

    fun encode(tcStringData: ConsentSegments): String {
        val builder = StringBuilder(encodeBytes(tcStringData.coreSegment.encodedBytes))

        tcStringData.disclosedVendors?.let {
            builder.append(".").append(encodeBytes(it.toBytes()))
        }

        tcStringData.allowedVendors?.let {
            builder.append(".").append(encodeBytes(it.toBytes()))
        }

        tcStringData.publisherTC?.let {
            builder.append(".").append(encodeBytes(it.encodedBytes))
        }

        return builder.toString()
    }

    private fun encodeBytes(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
