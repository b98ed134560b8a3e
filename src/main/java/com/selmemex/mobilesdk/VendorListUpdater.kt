package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.assets.VendorListLoader
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.database.VendorListComparator
import com.selmemex.mobilesdk.model.Translation
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.PublisherConfiguration
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.vendor.VendorListFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class responsible for managing vendor list operations such as fetching, updating, and applying data.
 */
internal class VendorListUpdater(
    private val networkProvider: VendorListFetcher,
    private val database: PrivacyRepository?,
    private val fallbackFileReader: VendorListLoader?,
) {
    /**
     * This holds the result of the last fetch and is null after a failed one.
     */
    private var latestVendorList: VendorList? = null
    /**
     * This is the list handed out by getCachedVendorListValue. It is set from the latest list
     * after refreshVendorLists, or from the offline list when a fetch fails.
     */
    private var cachedVendorList: VendorList? = null
    private fun applyConsentData(
        activeVendorList: VendorList?,
        configuration: Configuration?,
    ) {
        // Publisher restrictions
        val publisherRestrictions = configuration?.consentDataConfig?.publisherRestrictions
        // Restrictions run before the vendor filter because the filter rebuilds the purpose lists
        // from each vendor's purposes and legIntPurposes. A type 0 restriction can therefore drop
        // a purpose entirely when no remaining vendor still uses it.
        if (!publisherRestrictions.isNullOrEmpty()) {
            applyPublisherRestrictions(activeVendorList, publisherRestrictions.filterNotNull().toSet())
        }

        // Vendors
        val vendors = configuration?.consentDataConfig?.vendors
        if (!vendors.isNullOrEmpty()) {
            filterByPublisherConfiguration(
                activeVendorList,
                vendors,
                configuration?.consentDataConfig?.publisher,
            )
        }

        // Disclosed Stacks

        val stacks = configuration?.disclosure?.stacks
        if (!stacks.isNullOrEmpty()) {
            filterStacks(activeVendorList, stacks)
        } else {
            // With no disclosed stacks every stack is removed, so copyTranslations has no stacks
            // to translate.
            activeVendorList?.stacksList = ArrayList()
        }
    }

    private fun filterStacks(
        vendorList: VendorList?,
        stacks: List<Int>,
    ) {
        // This keeps the vendor list's order; configured stack ids that are not in the list are
        // ignored.
        vendorList?.stacksList = vendorList?.stacksList?.filter { stacks.contains(it.id) }
    }

    private fun copyTranslations(
        vendorList: VendorList?,
        translations: Map<String, VendorList>?,
    ) {
        if (vendorList == null) return
        if (translations == null) return
        val languages = translations.keys.toList()
        // This is an alias, not a copy: all translations are written into the passed list in
        // place.
        val basicLanguageVendorList = vendorList

        // For each language code, every item receives an entry under that code in its languageMap.
        // Calling this again with the same code overwrites the entry.
        languages.forEachIndexed { languageIndex, _ ->
            val translatedVendors = translations.getValue(languages[languageIndex])

            // Purposes
            basicLanguageVendorList.purposesList?.forEachIndexed { index, _ ->
                if (basicLanguageVendorList.purposesList?.get(
                        index,
                    )?.languageMap == null
                ) {
                    // The map is created on first use so that earlier languages are kept when
                    // later ones are added.
                    basicLanguageVendorList.purposesList?.get(index)?.languageMap = mutableMapOf()
                }

                basicLanguageVendorList.purposesList?.get(index)?.languageMap?.put(
                    languages[languageIndex],
                    Translation(
                        name =
                            translatedVendors.purposesList?.find {
                                // When the translated list has no item with this id, its text
                                // becomes an empty string, not the base language text.
                                it.id == basicLanguageVendorList.purposesList?.get(
                                    index,
                                )?.id
                            }?.name ?: "",
                        description =
                            translatedVendors.purposesList?.find {
                                it.id == basicLanguageVendorList.purposesList?.get(
                                    index,
                                )?.id
                            }?.description ?: "",
                        descriptionLegal =
                            translatedVendors.purposesList?.find {
                                it.id == basicLanguageVendorList.purposesList?.get(
                                    index,
                                )?.id
                            }?.descriptionLegal ?: "",
                    ),
                )
            }

            // SpecialPurposes
            basicLanguageVendorList.specialPurposesList?.forEachIndexed { index, _ ->
                if (basicLanguageVendorList.specialPurposesList?.get(
                        index,
                    )?.languageMap == null
                ) {
                    basicLanguageVendorList.specialPurposesList?.get(index)?.languageMap =
                        mutableMapOf()
                }
                basicLanguageVendorList.specialPurposesList?.get(index)?.languageMap?.put(
                    languages[languageIndex],
                    Translation(
                        name =
                            translatedVendors.specialPurposesList?.find {
                                it.id == basicLanguageVendorList.specialPurposesList?.get(
                                    index,
                                )?.id
                            }?.name ?: "",
                        description =
                            translatedVendors.specialPurposesList?.find {
                                it.id == basicLanguageVendorList.specialPurposesList?.get(
                                    index,
                                )?.id
                            }?.description ?: "",
                        descriptionLegal =
                            translatedVendors.specialPurposesList?.find {
                                it.id == basicLanguageVendorList.specialPurposesList?.get(
                                    index,
                                )?.id
                            }?.descriptionLegal ?: "",
                    ),
                )
            }

            // Features
            basicLanguageVendorList.featuresList?.forEachIndexed { index, _ ->
                if (basicLanguageVendorList.featuresList?.get(
                        index,
                    )?.languageMap == null
                ) {
                    basicLanguageVendorList.featuresList?.get(index)?.languageMap = mutableMapOf()
                }
                basicLanguageVendorList.featuresList?.get(index)?.languageMap?.put(
                    languages[languageIndex],
                    Translation(
                        name =
                            translatedVendors.featuresList?.find {
                                it.id == basicLanguageVendorList.featuresList?.get(
                                    index,
                                )?.id
                            }?.name ?: "",
                        description =
                            translatedVendors.featuresList?.find {
                                it.id == basicLanguageVendorList.featuresList?.get(
                                    index,
                                )?.id
                            }?.description ?: "",
                        descriptionLegal =
                            translatedVendors.featuresList?.find {
                                it.id == basicLanguageVendorList.featuresList?.get(
                                    index,
                                )?.id
                            }?.descriptionLegal ?: "",
                    ),
                )
            }

            // SpecialFeatures
            basicLanguageVendorList.specialFeaturesList?.forEachIndexed { index, _ ->
                if (basicLanguageVendorList.specialFeaturesList?.get(
                        index,
                    )?.languageMap == null
                ) {
                    basicLanguageVendorList.specialFeaturesList?.get(index)?.languageMap =
                        mutableMapOf()
                }
                basicLanguageVendorList.specialFeaturesList?.get(index)?.languageMap?.put(
                    languages[languageIndex],
                    Translation(
                        name =
                            translatedVendors.specialFeaturesList?.find {
                                it.id == basicLanguageVendorList.specialFeaturesList?.get(
                                    index,
                                )?.id
                            }?.name ?: "",
                        description =
                            translatedVendors.specialFeaturesList?.find {
                                it.id == basicLanguageVendorList.specialFeaturesList?.get(
                                    index,
                                )?.id
                            }?.description ?: "",
                        descriptionLegal =
                            translatedVendors.specialFeaturesList?.find {
                                it.id == basicLanguageVendorList.specialFeaturesList?.get(
                                    index,
                                )?.id
                            }?.descriptionLegal ?: "",
                    ),
                )
            }

            // Stacks
            basicLanguageVendorList.stacksList?.forEachIndexed { index, _ ->
                if (basicLanguageVendorList.stacksList?.get(
                        index,
                    )?.languageMap == null
                ) {
                    basicLanguageVendorList.stacksList?.get(index)?.languageMap = mutableMapOf()
                }
                // Stacks carry no legal description, so the third field is always empty.
                basicLanguageVendorList.stacksList?.get(index)?.languageMap?.put(
                    languages[languageIndex],
                    Translation(
                        name =
                            translatedVendors.stacksList?.find {
                                it.id == basicLanguageVendorList.stacksList?.get(
                                    index,
                                )?.id
                            }?.name ?: "",
                        description =
                            translatedVendors.stacksList?.find {
                                it.id == basicLanguageVendorList.stacksList?.get(
                                    index,
                                )?.id
                            }?.description ?: "",
                        "",
                    ),
                )
            }
        }
    }

    private fun applyPublisherRestrictions(
        activeVendorList: VendorList?,
        publisherRestrictions: Set<PublisherRestrictionEntry>,
    ) {
        publisherRestrictions.forEach {
            val purposeId = it.purposeId
            val restrictionType = it.restrictionType
            val vendorsAllowed = it.vendors
            // Restrictions without a vendor set are skipped.
            if (vendorsAllowed != null) {
                if (activeVendorList != null) {
                    if (activeVendorList.vendorsList != null) {
                        val vendorsToUpdate = mutableListOf<Vendor>()
                        // Find all the Vendors that match the given restriction
                        activeVendorList.vendorsList?.forEach { vendor ->
                            if (vendorsAllowed.contains(vendor.id)) {
                                // A vendor is matched when the restricted purpose is flexible for
                                // it. Type 0 also matches vendors for whom the purpose is not
                                // flexible.
                                if (vendor.flexiblePurposes != null &&
                                    purposeId != null &&
                                    vendor.flexiblePurposes!!.contains(purposeId)
                                ) {
                                    vendorsToUpdate.add(vendor)
                                } else if (restrictionType == 0) {
                                    vendorsToUpdate.add(vendor)
                                }
                            }
                        }

                        // 0 removes the purpose from both lists; 1 and 2 remove it from one list and add it to the other
                        vendorsToUpdate.forEach { vendor ->
                            when (restrictionType) {
                                // Type 2 moves the purpose from consent to legitimate interest,
                                // and type 1 moves it back. Any other type leaves the vendor
                                // unchanged.
                                2 -> {
                                    // For types 1 and 2 a vendor is only collected through the
                                    // flexible-purpose branch, which requires a non-null
                                    // purposeId, so the `!!` below cannot throw.
                                    vendor.purposes =
                                        vendor.purposes?.filter { purposeId == null || it != purposeId }
                                    // A null legIntPurposes stays null; the purpose is not added.
                                    // The union keeps the existing order and adds no duplicate.
                                    vendor.legIntPurposes =
                                        vendor.legIntPurposes?.union(
                                            setOf(purposeId!!),
                                        )?.toList()
                                }

                                1 -> {
                                    vendor.legIntPurposes =
                                        vendor.legIntPurposes?.filter { purposeId == null || it != purposeId }
                                    vendor.purposes =
                                        vendor.purposes?.union(
                                            setOf(purposeId!!),
                                        )?.toList()
                                }

                                // With a null purposeId both filters keep every entry, so a type 0
                                // restriction without a purpose changes nothing.
                                0 -> {
                                    vendor.purposes =
                                        vendor.purposes?.filter { purposeId == null || it != purposeId }
                                    vendor.legIntPurposes =
                                        vendor.legIntPurposes?.filter { purposeId == null || it != purposeId }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Filters the passed vendorList to the given vendors and to the features and purposes they use,
     * adding those listed in an enabled publisher configuration.
     * @param vendorList The vendor list to filter and update.
     */
    private fun filterByPublisherConfiguration(
        vendorList: VendorList?,
        vendors: Set<Int>?,
        publisher: PublisherConfiguration?,
    ) {
        // A null or empty vendor set keeps every vendor, and only the feature and purpose lists
        // are narrowed.
        if (!vendors.isNullOrEmpty()) {
            if (vendorList != null) {
                vendorList.vendorsList = vendorList.vendorsList?.filter {
                    vendors.contains(it.id)
                }
            }
        }
        // If vendorsList is null, these sets are null and every feature and purpose list below is
        // filtered to empty.
        var allFeatures: List<Int>? =
            vendorList?.vendorsList?.flatMap { it.features.orEmpty() }?.distinct()
        var allPurposes: List<Int>? =
            vendorList?.vendorsList?.flatMap { it.purposes.orEmpty() }?.distinct()
        var allLiPurposes: List<Int>? =
            vendorList?.vendorsList?.flatMap {
                it.legIntPurposes.orEmpty()
            }?.distinct()
        var allSpecialFeatures: List<Int>? =
            vendorList?.vendorsList?.flatMap {
                it.specialFeatures.orEmpty()
            }?.distinct()
        var allSpecialPurposes: List<Int>? =
            vendorList?.vendorsList?.flatMap {
                it.specialPurposes.orEmpty()
            }?.distinct()

        // Publisher entries are only merged when the publisher configuration is enabled; disabled
        // publisher ids do not keep an entry.
        if (publisher?.enabled == true) {
            allFeatures = allFeatures?.union(publisher.features.orEmpty())?.toList()
            allPurposes = allPurposes?.union(publisher.purposes.orEmpty())?.toList()
            allLiPurposes = allLiPurposes?.union(publisher.legIntPurposes.orEmpty())?.toList()
            allSpecialPurposes = allSpecialPurposes?.union(publisher.specialPurposes.orEmpty())?.toList()
        }

        vendorList?.featuresList =
            vendorList?.featuresList?.filter {
                allFeatures?.contains(it.id) == true
            }
        vendorList?.purposesList =
            vendorList?.purposesList?.filter {
                // A purpose is kept if any remaining vendor uses it either by consent or by
                // legitimate interest.
                allPurposes?.contains(it.id) == true || allLiPurposes?.contains(it.id) == true
            }
        vendorList?.specialFeaturesList =
            vendorList?.specialFeaturesList?.filter {
                allSpecialFeatures?.contains(it.id) == true
            }
        vendorList?.specialPurposesList =
            vendorList?.specialPurposesList?.filter {
                allSpecialPurposes?.contains(it.id) == true
            }
    }

    /**
     * Returns the vendorList currently used by the SDK.
     * @return The current vendor list, or `null` if none is available.
     */
    fun getCachedVendorListValue(): VendorList? {
        return cachedVendorList
    }

    /**
     * Refreshes the vendor lists asynchronously with updated consent data and translations.
     *
     * This function applies the consent data and copies translations to the latest vendor list
     * on a background dispatcher, then makes it the cached vendor list and saves it to the database.
     *
     * @param configuration The configuration object that includes consent data and other settings.
     *                      If null, no consent data is applied.
     * @param translations A map containing translations for the vendor list. If null, no
     *                     translations are copied.
     */
    suspend fun refreshVendorLists(
        configuration: Configuration?,
        translations: Map<String, VendorList>?,
    ) {
        withContext(Dispatchers.Default) {
            // Consent data must run before translations: stacks and purposes are filtered first,
            // so translations are copied only onto entries that survive.
            applyConsentData(latestVendorList, configuration)
            copyTranslations(latestVendorList, translations)
        }
        // The cache and the saved list are the same object that was mutated on the background
        // dispatcher, not a copy.
        cachedVendorList = latestVendorList
        // Saving needs a fetched list: latestVendorList is null until fetchVendorListIfMissing
        // returns true, and a null value throws here after the cache has already been set.
        database?.saveVendorList(latestVendorList!!)
    }

    /**
     * Compares the latest vendor list with the vendor list stored in the database,
     * taking the consent preferences and configuration into account.
     *
     * @param consentPreferences The consent preferences to apply to the vendor lists (optional).
     * @param configuration The SDK configuration (optional).
     */
    suspend fun mergeDatabaseVendorList(
        consentPreferences: ConsentPreferences?,
        configuration: Configuration?,
    ) {
        val databaseVendorList = database?.getVendorList()
        val vendorListComparator = VendorListComparator()
        // The database list is null when no database is present. The latest list must have been
        // fetched, or `!!` throws.
        vendorListComparator.compareVendorLists(
            databaseVendorList,
            latestVendorList!!,
            consentPreferences,
            configuration,
        )
    }

    /**
     * Returns the offline GVL (Global Vendor List) either from the database or a fallback local file.
     *
     * If the database is available and not empty, the GVL is read from it.
     * Otherwise the GVL is loaded from the fallback file and parsed.
     *
     * @return The offline GVL object if available; otherwise, `null`.
     */
    internal suspend fun getOfflineVendorList(): VendorList? {
        logD(this, "Getting offline GVL...")
        val vendorListFromFallback: VendorList
        // The fallback asset is used when there is no database or the database holds no vendor
        // list.
        if (database == null || database.isVendorListEmpty()) {
            logD(this, "Getting offline GVL from fallback file.")
            // This returns null when there is no file reader or the file cannot be loaded.
            vendorListFromFallback =
                fallbackFileReader?.loadVendorList(String.format("vendor-list.json"))
                    ?: return null

            val vendorList = vendorListFromFallback
            // Only the file copy is parsed here; the database copy is returned as stored.
            vendorList.parseVendorList()
        } else {
            logD(this, "Getting offline GVL from DB.")
            vendorListFromFallback = database.getVendorList() ?: return null
        }
        return vendorListFromFallback
    }

    /**
     * Asynchronously refreshes the vendor lists based on the provided configuration and translations.
     *
     * This function updates the currently cached vendor list with new consent data and translation information
     * on a background dispatcher.
     *
     * @param configuration The configuration object that contains consent-related settings. Can be null.
     * @param translations A map where the key is the language code and the value is the corresponding [VendorList].
     * Can be null if no translations are provided.
     */
    suspend fun refreshVendorListsAsync(
        configuration: Configuration?,
        translations: Map<String, VendorList>?,
    ) {
        withContext(Dispatchers.Default) {
            // This mutates the cached list in place and writes nothing to the database. A null
            // cache makes the call a no-op.
            applyConsentData(cachedVendorList, configuration)
            copyTranslations(cachedVendorList, translations)
        }
    }

    /**
     * Fetches the latest vendor list. If the fetch yields no list and no cached list exists,
     * the offline vendor list is loaded into the cache.
     *
     * @return `true` if the latest vendor list was fetched, `false` otherwise.
     */
    suspend fun fetchVendorListIfMissing(): Boolean {
        // Every call overwrites the previous latest list, so a failed fetch leaves it null.
        // Callers of refreshVendorLists and mergeDatabaseVendorList need a true result from this
        // call first.
        latestVendorList = networkProvider.fetchVendorList()
        return if (latestVendorList != null) {
            true
        } else {
            // An existing cached list is kept when the fetch fails; the offline list only fills an
            // empty cache.
            if (cachedVendorList == null) {
                cachedVendorList = getOfflineVendorList()
            }
            false
        }
    }
}
