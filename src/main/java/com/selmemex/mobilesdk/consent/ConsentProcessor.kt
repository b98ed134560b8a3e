/*
 * Works out which custom vendor ids to report from the consent data and the cached vendor list. It
 * turns those ids into a string with AcStringGenerator and saves the string to ConsentPreferences.
 * updateConsentData uses the lists passed to it and first trims them against the cached list when
 * the configuration limits the vendors. refreshAcString ignores all lists, so it always produces
 * no vendors and stores the bare prefix. The last string built is kept in acString, which starts
 * from the stored value.
 */
package com.selmemex.mobilesdk.consent

import com.selmemex.mobilesdk.ConfigurationFetcher
import com.selmemex.mobilesdk.VendorListUpdater
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.model.VendorList

internal class ConsentProcessor(
    private val vendorListSource: VendorListUpdater?,
    private val consentStorage: ConsentPreferences?,
    private val configHolder: ConfigurationFetcher?,
    private val acStringGenerator: AcStringGenerator
) {

    private var acString: String? = consentStorage?.getAddtlConsent()

    suspend fun updateConsentData(consentData: ConsentData?) {
        val vendorIds = computeAcVendorIds(consentData, true)
        updateAcString(vendorIds)
    }

    private fun filterConsentData(consentData: ConsentData?, vendorList: VendorList?) {
        // When the configuration names its own vendors, this removes any allowed vendor and
        // purpose ids that are not in the cached list, changing the passed ConsentData in place.
        // When there is no cached list, nothing is removed.
        val areLimitedListPresented = configHolder?.configuration?.consentDataConfig?.vendors?.isNotEmpty() == true
        if (areLimitedListPresented) {
            consentData?.vendorsAllowed?.removeAll { id ->
                vendorList?.vendorsList?.map { it.id }?.contains(id)?.not() ?: false
            }
            consentData?.purposesAllowed?.removeAll { id ->
                vendorList?.purposesList?.map { it.id }?.contains(id)?.not() ?: false
            }
        }
    }

    /**
     * An explicit allowed-vendor list wins even when it is empty. Otherwise every cached vendor
     * counts. Only ids above 20000 are kept, so 20015 stays but 755 is dropped.
     */
    private fun getCustomVendorIds(methodVendors: ConsentData?, cachedVl: VendorList?): Set<Int> {
        /* Method vendors */
        methodVendors?.vendorsAllowed?.let { allowedVendors ->
            return allowedVendors
                .filter { it > 20000 } // Only custom vendors
                .toSet()
        }
        /* All list vendors (Limited list if exists) comes as an implicit consent */
        cachedVl?.vendorsList?.let { allVendors ->
            return allVendors
                .map { it.id }
                .filter { it > 20000 } // Only custom vendors
                .toSet()
        }
        return emptySet()
    }

    /**
     * Explicit purposes are limited to 1..24. The fallback takes the union of every cached
     * vendor's purposes without that range check.
     */
    private fun getPurposeIds(methodConsentData: ConsentData?, cachedVl: VendorList?): Set<Int> {
        /* Method purposes */
        methodConsentData?.purposesAllowed?.let { purposesAllowed ->
            return purposesAllowed
                .filter { id -> id in 1..24 } // Only GVL purposes
                .toSet()
        }
        /* All list vendors (Limited list if exists) comes as an implicit consent */
        cachedVl?.vendorsList?.let { allVendors ->
            return allVendors
                .flatMap { vendor -> vendor.purposes ?: emptyList() }.toSet()
        }
        return emptySet()
    }

    private fun getAtpVendors(respectConsents: Boolean, cachedVl: VendorList?): Set<Vendor> {
        return if (respectConsents) {
            // Keeps ATP vendors that declare at least one purpose.
            cachedVl?.vendorsList?.filter { it.isFromATPList() == true && !it.purposes.isNullOrEmpty() }?.toSet() ?: emptySet()
        } else {
            emptySet()
        }
    }

    private fun saveAcString() {
        consentStorage?.setAddtlConsent(acString!!)
    }

    private suspend fun updateAcString(vendorIds: Set<Int>?) {
        acString = acStringGenerator.buildAcString(vendorIds)
        saveAcString()
    }

    private suspend fun computeAcVendorIds(consentData: ConsentData?, respectConsentDataLists: Boolean): Set<Int> {
        val cachedVendorList = vendorListSource?.getCachedVendorListValue()

        var purposeIds: Set<Int> = mutableSetOf()
        var customVendorIds: Set<Int> = mutableSetOf()
        if (respectConsentDataLists) {
            if (consentData != null) {
                filterConsentData(consentData, cachedVendorList)
            }
            purposeIds = getPurposeIds(consentData, cachedVendorList)
            customVendorIds = getCustomVendorIds(consentData, cachedVendorList)
        }

        val atpVendors = getAtpVendors(respectConsentDataLists, cachedVendorList)

        /* ATP vendors accepted by publisher IF:
        *       1. Publisher has consent for all standard purposes
        *       2. Publisher explicitly provides consent to that ATP or custom vendor id
        *       3. ATP vendor has consent for all standard purposes
        *  */
        val vendors = if (purposeIds.containsAll(IdList.INSTANCE.ids)) {
            // This applies only when every id in IdList is among the purposes. A vendor then
            // passes only if its id is in the custom set and it declares every IdList purpose.
            atpVendors
                .filter { customVendorIds.contains(it.id) && it.purposes?.containsAll(IdList.INSTANCE.ids) ?: false }
                .toSet()
        } else {
            emptySet()
        }

        // Shifts each id down by 20000, so 20042 becomes 42, before the ids are joined into the
        // string.
        return vendors.map { it.id }
            .map { it - 20000 }
            .toSet()
    }

    /**
     * Passes no consent data and ignores the lists, so the saved string is always the 1~ prefix
     * with no ids.
     */
    suspend fun refreshAcString() {
        val vendorIds = computeAcVendorIds(null, false)
        updateAcString(vendorIds)
    }
}
