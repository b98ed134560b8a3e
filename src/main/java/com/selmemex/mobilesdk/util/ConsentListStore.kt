package com.selmemex.mobilesdk.util

import com.selmemex.mobilesdk.ConsentState

/**
 * The live ConsentState set that a category type code stands for, so the screens can add and
 * remove ids: 96 and 98 purposes, 100 special features, 101 vendors, 103 legitimate-interest
 * purposes. Special purposes (97) and features (99) take no consent: they get a new empty set,
 * which nothing keeps.
 */
internal object ConsentListStore {
    fun idsForType(type: Int?): MutableSet<Int> = when (type) {
        96, 98 -> ConsentState.allowedPurposes
        100 -> ConsentState.allowedSpecialFeatures
        101 -> ConsentState.allowedVendors
        103 -> ConsentState.allowedLegIntPurposes
        else -> mutableSetOf()
    }

    fun getConsentList(type: Int?): MutableSet<Int> = idsForType(type)

    fun getList(type: Int?): MutableSet<Int> = idsForType(type)
}
