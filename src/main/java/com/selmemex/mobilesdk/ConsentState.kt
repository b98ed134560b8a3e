/*
 * Keeps one process-wide, mutable consent model that the consent screens read. Outside code
 * assigns the configuration and vendor-list fields. refreshConsentState then loads stored consent
 * data from LRPrivacyManager and fills the allowed-ID sets. When there is no stored data,
 * legitimate-interest allowances default on from the vendor list, and applyPublisherDefaults can
 * add publisher defaults. The query methods compare these sets with the vendor list and the
 * publisher configuration, and build notices and categories from purposes, special features and
 * stacks. vendorList must be set before refreshConsentState runs, and applyPublisherDefaults must
 * run after it, because it acts only when consentData is null.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.model.Category
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.ConsentNotice
import com.selmemex.mobilesdk.model.Description
import com.selmemex.mobilesdk.model.Purpose
import com.selmemex.mobilesdk.model.SpecialFeature
import com.selmemex.mobilesdk.model.Stack
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.PublisherConfiguration
import com.selmemex.mobilesdk.model.configuration.UiConfig

object ConsentState {
    /** The screens reach the state as ConsentState.instance. */
    val instance: ConsentState get() = this

    /**
     * All five are assigned from outside. Every read here tolerates null and treats a missing
     * value as empty or false.
     */
    var publisherConfiguration: PublisherConfiguration? = null
    var configuration: Configuration? = null
    var langLocalization: LangLocalization? = null
    var uiConfig: UiConfig? = null
    var vendorList: VendorList? = null

    /**
     * Written only by refreshConsentState. Null means no stored consent, which selects the default
     * path there and in applyPublisherDefaults.
     */
    var consentData: ConsentData? = null
        private set

    /**
     * Both start at false and true, and loadConsentData overwrites them. Its fallback is false, so
     * the flag keeps its default of true only when there is no stored data.
     */
    var transparencyConsent: Boolean = false
    var publisherTransparencyFlag: Boolean = true
    /**
     * Holds the union of every vendor's declared purposes, deduplicated in
     * collectVendorPurposeIds. The setters are private, but the lists and sets themselves are
     * mutable.
     */
    var purposeIds: MutableList<Int> = mutableListOf()
        private set
    var legIntPurposeIds: MutableList<Int> = mutableListOf()
        private set
    var allowedSpecialFeatures: MutableSet<Int> = mutableSetOf()
        private set
    var allowedPurposes: MutableSet<Int> = mutableSetOf()
        private set
    var allowedLegIntPurposes: MutableSet<Int> = mutableSetOf()
        private set
    var allowedVendors: MutableSet<Int> = mutableSetOf()
        private set
    var allowedVendorLegInts: MutableSet<Int> = mutableSetOf()
        private set

    fun refreshConsentState() {
        // Which branch runs depends on whether stored data exists. The vendor purpose IDs are
        // gathered in both cases.
        consentData = LRPrivacyManager.getConsentData()
        if (consentData == null) {
            collectLegIntAllowances()
        } else {
            loadConsentData()
        }
        collectVendorPurposeIds()
    }

    private fun collectVendorPurposeIds() {
        vendorList?.vendorsList?.forEach { vendor ->
            purposeIds.addAll(vendor.purposes ?: listOf())
            legIntPurposeIds.addAll(vendor.legIntPurposes ?: listOf())
        }
        // toSet keeps first-occurrence order, so [1, 3, 1, 2] becomes [1, 3, 2]. Reassigning
        // replaces the list object, so a reference taken earlier does not see the result.
        purposeIds = purposeIds.toSet().toMutableList()
        legIntPurposeIds = legIntPurposeIds.toSet().toMutableList()
    }

    private fun loadConsentData() {
        // Any field missing from the stored data falls back to false or to an empty set.
        transparencyConsent = consentData?.publisherTransparencyConsent?.givenConsent ?: false
        publisherTransparencyFlag = consentData?.publisherTransparencyConsent?.givenLegIntConsent ?: false
        allowedSpecialFeatures = consentData?.specialFeaturesAllowed ?: mutableSetOf()
        allowedPurposes = consentData?.purposesAllowed ?: mutableSetOf()
        allowedLegIntPurposes = consentData?.purposesLegIntAllowed ?: mutableSetOf()
        allowedVendors = consentData?.vendorsAllowed ?: mutableSetOf()
        allowedVendorLegInts = consentData?.vendorLegIntAllowed ?: mutableSetOf()
    }

    private fun collectLegIntAllowances() {
        vendorList?.vendorsList?.forEach { vendor ->
            if ((vendor.legIntPurposes?.size ?: 0) > 0 && !allowedVendorLegInts.contains(vendor.id))
                allowedVendorLegInts.add(vendor.id)
            vendor.legIntPurposes?.forEach { purpose ->
                if (!allowedLegIntPurposes.contains(purpose))
                    allowedLegIntPurposes.add(purpose)
            }
        }
    }

    fun isPurposeEnabledByPublisher(id: Int): Boolean {
        // Locked purposes never count as enabled here, even when they are listed. With purposes
        // [2, 3] and locked [3], id 2 gives true and id 3 gives false.
        return !isPurposeLocked(id) && publisherConfiguration?.purposes?.contains(id) == true
    }

    fun isPurposeLocked(id: Int): Boolean {
        return publisherConfiguration?.lockedPurposes?.contains(id) == true
    }

    fun hasPublisherPurposes(): Boolean {
        return publisherConfiguration?.purposes?.isNotEmpty() == true
    }

    fun hasPublisherLegIntPurposes(): Boolean {
        return publisherConfiguration?.legIntPurposes?.isNotEmpty() == true
    }

    /**
     * Reads LRPrivacyManager.getConsentString() on every access. The value is used as the key for
     * translations.
     */
    val language: String
        get() = LRPrivacyManager.getConsentString()

    /**
     * Builds a new list on each access. Purposes come first with notice type 96, then special
     * features with type 100, each in vendor-list order.
     */
    val consentNotices: MutableList<ConsentNotice>
        get() {
            val list = mutableListOf<ConsentNotice>()
            val currentLanguage = language

            var idx = 0
            vendorList?.purposesList?.forEach { purpose ->
                if (hasPurpose(purpose.id)) {
                    list.add(
                        ConsentNotice(
                            purpose.getTranslated(currentLanguage).name,
                            Purpose.Icons.getIconById(purpose.id),
                            purpose.id,
                            96, // notice type of a purpose
                            idx++
                        )
                    )
                }
            }

            // The position counter restarts for each group. Three purposes and two features get
            // positions 0, 1, 2 and then 0, 1.
            idx = 0
            vendorList?.specialFeaturesList?.forEach { specialFeature ->
                if (hasSpecialFeature(specialFeature.id)) {
                    list.add(
                        ConsentNotice(
                            specialFeature.getTranslated(currentLanguage).name,
                            SpecialFeature.Icons.getIconById(specialFeature.id),
                            specialFeature.id,
                            100, // notice type of a special feature
                            idx++
                        )
                    )
                }
            }

            return list
        }

    /**
     * Acts only when there is no stored consent. It adds the publisher's legitimate-interest
     * purposes and can set the two transparency values to true, but never to false.
     */
    fun applyPublisherDefaults() {
        if (consentData == null) {
            publisherConfiguration?.legIntPurposes?.forEach { purpose ->
                if (!allowedLegIntPurposes.contains(purpose))
                    allowedLegIntPurposes.add(purpose)
            }

            if (!publisherConfiguration?.lockedPurposes.isNullOrEmpty() && !publisherConfiguration?.purposes.isNullOrEmpty()) {
                transparencyConsent = true
            }

            if (!publisherConfiguration?.lockedPurposes.isNullOrEmpty() && !publisherConfiguration?.legIntPurposes.isNullOrEmpty()) {
                publisherTransparencyFlag = true
            }
        }
    }

    fun areVendorsAllowed(): Boolean {
        // Every vendor with at least one consent purpose must appear in allowedVendors. With
        // vendor 5 (purposes [1]), vendor 7 (none) and allowed {5}, one ID matches one vendor,
        // giving true. A null vendor list gives false. Duplicate vendor IDs shrink the distinct
        // count, which also gives false.
        val vendorsWithPurposes = vendorList?.vendorsList?.filter { vendor -> vendorHasPurposes(vendor) }
        val allowedVendorIds =
            vendorsWithPurposes?.map { vendor -> vendor.id }?.distinct()?.filter { allowedVendors.contains(it) }

        return allowedVendorIds != null && allowedVendorIds.size == (vendorsWithPurposes?.size ?: 0) &&
                (publisherConfiguration?.enabled != true || transparencyConsent)
    }

    fun vendorHasPurposes(vendor: Vendor): Boolean {
        return !vendor.purposes.isNullOrEmpty()
    }

    fun getCategories(): List<Category> {
        val currentLanguage = language
        // Purpose categories come before feature categories. Items belonging to any stack are left
        // out here and appear through getStackCategories.
        return (buildPurposeCategories(currentLanguage) + buildFeatureCategories(currentLanguage)).toMutableList()
    }

    private fun buildPurposeCategories(currentLanguage: String): MutableList<Category> {
        val categories = mutableListOf<Category>()
        // Collects IDs from every stack. A purpose in any stack gets no standalone category.
        val stackPurposes = mutableListOf<Int>()

        //Store all purposes that are included in stacks
        vendorList?.stacksList?.forEach { stack -> stackPurposes.addAll(stack.purposes ?: mutableListOf()) }

        //Create categories for purposes that are not in stacks
        vendorList?.purposesList
            ?.filter { purpose -> !stackPurposes.contains(purpose.id) }
            ?.forEach { purpose ->
                if (hasPurpose(purpose.id) && isPurposeVisible(purpose))
                    addPurposeCategory(purpose, categories, currentLanguage)
            }

        return categories
    }

    private fun buildFeatureCategories(currentLanguage: String): MutableList<Category> {
        val categories = mutableListOf<Category>()
        val stackFeatures = mutableListOf<Int>()

        //Store all features that are included in stacks
        vendorList?.stacksList?.forEach { stack -> stackFeatures.addAll(stack.specialFeatures ?: mutableListOf()) }

        //Create categories for features that are not in stacks
        vendorList?.specialFeaturesList
            ?.filter { feature -> !stackFeatures.contains(feature.id) }
            ?.forEach { feature ->
                if (hasSpecialFeature(feature.id))
                    addSpecialFeatureCategory(feature, categories, currentLanguage)
            }

        return categories
    }

    /**
     * A custom purpose is shown only when hideCustomPurposes is explicitly false. A null
     * configuration or disclosure hides it, because null == false is false.
     */
    private fun isPurposeVisible(purpose: Purpose) = when {
        purpose.id == 1 -> false // purpose 1 is never listed as a category
        purpose.isCustom() -> configuration?.disclosure?.hideCustomPurposes == false
        else -> true
    }

    fun isFullyConsented(): Boolean {
        // Requires every collected purpose ID to be in allowedPurposes. With purposeIds [1, 2] and
        // allowed {1}, the sizes 1 and 2 differ, giving false.
        val filteredPurposes = purposeIds.filter { allowedPurposes.contains(it) }
        val filteredSpecialFeatures =
            vendorList?.specialFeaturesList?.map { it.id }?.distinct()?.filter { allowedSpecialFeatures.contains(it) }

        // With a null vendor list both sides are null, so the special-feature check passes.
        return filteredPurposes.size == purposeIds.size &&
                filteredSpecialFeatures?.size == vendorList?.specialFeaturesList?.size
    }

    fun hasPurpose(id: Int): Boolean = vendorList?.purposesList?.find { it.id == id } != null

    fun vendorHasLegIntPurposes(vendor: Vendor): Boolean = vendor.legIntPurposes.isNullOrEmpty().not()

    /**
     * Unlike isPurposeEnabledByPublisher, this also requires the publisher configuration to be
     * enabled and does not exclude locked purposes.
     */
    fun isPurposeEnabled(purpose: Int?): Boolean =
        publisherConfiguration?.purposes?.contains(purpose) == true && publisherConfiguration?.enabled == true

    fun hasSpecialFeature(id: Int): Boolean = vendorList?.specialFeaturesList?.find { it.id == id } != null

    /**
     * Gets the leg int status of this leg int purpose.
     */
    fun isLegIntPurposeEnabled(purpose: Int?): Boolean =
        publisherConfiguration?.legIntPurposes?.contains(purpose) == true && publisherConfiguration?.enabled == true

    /**
     * Follows the vendor-list order, keeping only the stack's own members. A stack whose purposes
     * or features are null contributes none of them.
     */
    fun getStackCategories(stack: Stack): MutableList<Category> {
        val currentLanguage = language
        return (buildStackPurposeCategories(stack, currentLanguage) + buildStackFeatureCategories(
            stack,
            currentLanguage
        )).toMutableList()
    }


    private fun buildStackPurposeCategories(stack: Stack, currentLanguage: String): MutableList<Category> {
        val categories = mutableListOf<Category>()

        //Create categories for purposes that are included in this stack
        vendorList?.purposesList
            ?.filter { purpose -> stack.purposes?.contains(purpose.id) ?: false }
            ?.forEach { purpose ->
                if (hasPurpose(purpose.id) && isPurposeVisible(purpose))
                    addPurposeCategory(purpose, categories, currentLanguage)
            }

        return categories
    }

    private fun buildStackFeatureCategories(stack: Stack, currentLanguage: String): MutableList<Category> {
        val categories = mutableListOf<Category>()

        //Create categories for features that are included in this stack
        vendorList?.specialFeaturesList
            ?.filter { feature -> stack.specialFeatures?.contains(feature.id) ?: false }
            ?.forEach { feature ->
                if (hasSpecialFeature(feature.id))
                    addSpecialFeatureCategory(feature, categories, currentLanguage)
            }

        return categories
    }

    /**
     * A missing translated name becomes an empty string.
     */
    fun addPurposeCategory(purpose: Purpose, categories: MutableList<Category>, currentLanguage: String) {
        // The name uses the passed language, while the description reads the language property
        // again. The category's second value is always 0.
        categories.add(
            Category(
                purpose.getTranslated(currentLanguage).name ?: "",
                0,
                mutableListOf(
                    Description(
                        purpose.getTranslated(language).description,
                        ""
                    )
                ),
            )
        )
    }

    /**
     * Builds the same shape as addPurposeCategory: the translated name or an empty string, the
     * value 0, and one Description whose text is looked up through the language property.
     */
    fun addSpecialFeatureCategory(
        specialFeature: SpecialFeature,
        categories: MutableList<Category>,
        currentLanguage: String
    ) {
        categories.add(
            Category(
                specialFeature.getTranslated(currentLanguage).name ?: "",
                0,
                mutableListOf(
                    Description(
                        specialFeature.getTranslated(language).description,
                        ""
                    )
                ),
            )
        )
    }
}
