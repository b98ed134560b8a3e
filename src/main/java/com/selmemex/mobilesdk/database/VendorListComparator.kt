/*
 * Decides whether the server vendor list differs from the stored one and passes the result to
 * setGvlUpdated. If the configuration names vendor ids, it compares only those vendors: first
 * their joined names, then each vendor's purposes, special purposes, features, special features
 * and legitimate-interest purposes. Otherwise it compares only the vendor ids. If there is no
 * local list, it reports false.
 */
package com.selmemex.mobilesdk.database

import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration

internal class VendorListComparator {

    fun compareVendorLists(
        localVendorList: VendorList?,
        serverList: VendorList,
        consentSettingsSource: ConsentPreferences?,
        config: Configuration?
    ) {
        var updated = false

        localVendorList?.let {
            // A null config, consent data config or vendor set falls back to an empty set, which
            // selects the id-only comparison below.
            val filterVendors = config?.consentDataConfig?.vendors ?: mutableSetOf()
            if (filterVendors.isNotEmpty()) {
                val filteredSourceVendors = localVendorList.vendorsList?.filter { filterVendors.contains(it.id) }
                val filteredTargetVendors = serverList.vendorsList?.filter { filterVendors.contains(it.id) }
                // The names are joined with no separator in list order, so the same vendors in a
                // different order count as a change.
                val filteredSourceVendorsNames = StringBuilder()
                filteredSourceVendors?.forEach {
                    filteredSourceVendorsNames.append(it.name)
                }
                val filteredTargetVendorsNames = StringBuilder()
                filteredTargetVendors?.forEach {
                    filteredTargetVendorsNames.append(it.name)
                }

                //Check if the vendor name is removed or added
                if (filteredSourceVendorsNames.toString().equals(other = filteredTargetVendorsNames.toString())) {
                    filteredSourceVendors?.forEach {
                        val fltSrcNVendor = it
                        val fltTrgNVendor = filteredTargetVendors?.firstOrNull { nv -> nv.id == it.id }
                        //Check if there is update on consent, legitimate interest, or feature
                        if (fltSrcNVendor.purposes!!.compareLists(fltTrgNVendor?.purposes!!)) {
                            updated = true
                            // Exits the whole let block at the first differing field and skips the
                            // remaining vendors.
                            return@let
                        }
                        if (fltSrcNVendor.specialPurposes!!.compareLists(fltTrgNVendor.specialPurposes!!)) {
                            updated = true
                            return@let
                        }
                        if (fltSrcNVendor.features!!.compareLists(fltTrgNVendor.features!!)) {
                            updated = true
                            return@let
                        }
                        if (fltSrcNVendor.specialFeatures!!.compareLists(fltTrgNVendor.specialFeatures!!)) {
                            updated = true
                            return@let
                        }
                        if (fltSrcNVendor.legIntPurposes!!.compareLists(fltTrgNVendor.legIntPurposes!!)) {
                            updated = true
                            return@let
                        }
                    }
                } else {
                    updated = true
                }
            } else {
                //Check if there is any change in vendor list
                val sourceVendorsIds = ArrayList<Int>()
                localVendorList.vendorsList?.forEach {
                    sourceVendorsIds.add(it.id)
                }
                val targetVendorsIds = ArrayList<Int>()
                serverList.vendorsList?.forEach {
                    targetVendorsIds.add(it.id)
                }
                // compareLists is true only when each side has an id the other lacks. For example,
                // [1,2] against [1,2,3] gives false, because nothing was removed, while [1,2]
                // against [1,3] gives true.
                updated = sourceVendorsIds.compareLists(targetVendorsIds)
            }
        }

        consentSettingsSource?.setGvlUpdated(updated)
    }
}
