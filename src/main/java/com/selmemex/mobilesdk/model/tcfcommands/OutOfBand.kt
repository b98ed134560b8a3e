/*
 * Pairs allowed and disclosed string-keyed vendor flag maps in one immutable value.
 */
package com.selmemex.mobilesdk.model.tcfcommands

data class OutOfBand(
        val allowedVendors: Map<String, Boolean>,
        val disclosedVendors: Map<String, Boolean>
)
