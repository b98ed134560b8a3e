/*
 * Sorts vendors by name for display, through the companion object, which is itself the comparator.
 * Vendors with a null or empty name always go last.
 */
package com.selmemex.mobilesdk.util

import com.selmemex.mobilesdk.model.Vendor
import java.util.Locale

class VendorComparators {

    // Names starting with a letter or digit sort case-insensitively before all others
    companion object VendorNameComparator : Comparator<Vendor> {

        override fun compare(v1: Vendor, v2: Vendor): Int {
            // Empty or null names sort after any named vendor, so comparing "" with "Acme" returns
            // 1.
            return if (v1.name.isNullOrEmpty() && v2.name.isNullOrEmpty()) {
                0
            } else if (v1.name.isNullOrEmpty()) {
                1
            } else if (v2.name.isNullOrEmpty()) {
                -1
            } else if (!v1.name!!.first().isLetterOrDigit() && !v2.name!!.first().isLetterOrDigit()) {
                // Two non-alphanumeric names use case-sensitive String.compareTo, so "#b" sorts
                // before "_a".
                v1.name!!.compareTo(v2.name!!)
            } else if (!v1.name!!.first().isLetterOrDigit()) {
                1
            } else if (!v2.name!!.first().isLetterOrDigit()) {
                -1
            } else {
                // Lowercasing with the default locale makes "apple" sort before "Banana".
                v1.name!!.lowercase(Locale.getDefault()).compareTo(v2.name!!.lowercase(Locale.getDefault()))
            }
        }
    }
}
