/*
 * Shows a detail page for one purpose, special purpose, feature or special feature: which vendors
 * and whether the publisher use it, with switches for consent and legitimate interest. openDetails
 * records the selection and, once the fragment has a context, loadDetails looks the entry up in
 * ConsentState.vendorList, fills the detail texts and calls rebuildList. rebuildList clears and
 * refills one flat row list (description, divider, consent section, legitimate-interest section,
 * footer), computes the switch and lock flags and installs a new PrivacyListAdapter. Adapter
 * callbacks come back here and write switch changes into ConsentState or ConsentListStore, notify
 * the hosting ParentHomeScreen, or go to the navigator. The row lists and counters are fields
 * shared by the add methods, so the methods must run in rebuildList's order, after clearItems.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.categoryview.PrivacyListAdapter
import com.selmemex.mobilesdk.ui.consent.items.GroupSwitchListener
import com.selmemex.mobilesdk.ui.consent.items.ShowHideListener
import com.selmemex.mobilesdk.ui.consent.items.VendorListener
import com.selmemex.mobilesdk.ui.consent.items.VendorSwitchListener
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import com.selmemex.mobilesdk.util.ConsentListStore
import com.selmemex.mobilesdk.util.VendorComparators
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import kotlinx.android.synthetic.main.lr_privacy_manager_new_layout.*

// Category codes: 96/98 purposes, 97 special purposes, 99 features, 100 special features.
class PrivacyManagerFragment : BasePrivacyFragment(), VendorListener,
    GroupSwitchListener, ShowHideListener,
    VendorSwitchListener {

    // Passed to the adapter; true for category 97, and for 96 only when the purpose is locked, the
    // publisher claims legitimate interest for it and no vendor does.
    private var allLegIntLocked = false
    private var adapter: PrivacyListAdapter? = null
    // Number of rows placed before the consent vendor rows (description, divider and, if present,
    // the processing header), so it is the insert index for vendorItems when that section expands;
    // with all three it is 3.
    private var consentItemCount = 0
    private var totalItemCount = 0
    private var showPurposeDivider = false
    private var showLegIntDivider = false
    private var allPurposesConsented = false
    private var allLegIntObjected = false
    private var showLockedPurposeNote = false

    // The full flat row list handed to the adapter, in display order; vendorItems and
    // legIntVendorItems are copied into it as sub-ranges.
    private var items: MutableList<VendorAdapterItem> = mutableListOf()
    // Consent section rows: optional publisher row, optional third-party header, then the sorted
    // vendors; kept separately so onExpandClicked can re-insert or remove just this range.
    private var vendorItems: MutableList<VendorAdapterItem> = mutableListOf()

    // Legitimate-interest section rows, built the same way as vendorItems and appended just before
    // the footer.
    private var legIntVendorItems: MutableList<VendorAdapterItem> = mutableListOf()

    // Stays -1 until openDetails runs; together with selectedType it guards the switch callbacks.
    private var selectedId = -1
    // Set only by loadDetails when the entry is found, so switch callbacks do nothing until a
    // first successful lookup; clearItems does not reset it.
    private var selectedType = -1
    // Category code of the page, taken from openDetails; it chooses texts, dividers and lock rules
    // when the list is built.
    private var selectedCategory = -1
    private var detailsTitle = ""
    private var detailsName = ""
    private var detailsDescription = ""
    private var detailsDescriptionLegal = ""

    override fun getLayoutId() = R.layout.lr_privacy_manager_new_layout

    // Both sections start open; the header methods force them open again on every rebuild.
    private var vendorsExpanded = true
    private var legIntVendorsExpanded = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLayout()
    }

    // Sorts with VendorComparators and marks each row on when the vendor id is in
    // ConsentState.allowedVendors. The addAll runs even for an empty list, so a publisher row or
    // header already added still shows.
    private fun addVendors(vendors: List<Vendor>) {
        if (vendors.isNotEmpty()) {
            vendors.sortedWith(VendorComparators).let {
                it.forEach { vendor ->
                    vendorItems.add(
                        VendorAdapterItem(
                            id = vendor.id,
                            name = vendor.name ?: "",
                            isTurned = ConsentState.allowedVendors.contains(vendor.id),
                            type = 6,
                            vendor.isCustom(),
                            ConsentState.vendorHasPurposes(vendor)
                        )
                    )
                    totalItemCount++
                }
            }
        }

        items.addAll(vendorItems)
    }

    // Adds the publisher row when both flags hold (its switch on if the publisher has purposes)
    // and the third-party header row (type 5) when at least one consent vendor exists. Both go
    // into vendorItems, so addVendors must run after this to copy them into items.
    private fun addConsentHeaders(
        hasConsentVendors: Boolean,
        pubIsEnabled: Boolean,
        consentVendorsListIsEmpty: Boolean
    ) {
        if (pubIsEnabled && hasConsentVendors) {
            vendorItems.add(
                VendorAdapterItem(
                    name = ConsentState
                        .configuration
                        ?.consentDataConfig
                        ?.publisher
                        ?.name ?: "",
                    isTurned = ConsentState.hasPublisherPurposes(),
                    type = 4,
                    claimsConsent = ConsentState.hasPublisherPurposes()
                )
            )
            totalItemCount++
        }
        if (!consentVendorsListIsEmpty) {
            vendorItems.add(
                VendorAdapterItem(
                    name = ConsentState.langLocalization?.thirdPartyVendors
                        ?: "",
                    type = 5
                )
            )
            totalItemCount++
        }
    }

    // Flips a section's expanded flag and asks the adapter to show or hide that section's rows at
    // a given position; type 1 uses consentItemCount, the row index right after the processing
    // header.
    override fun onExpandClicked(vendorType: Int) {
        when (vendorType) {
            1 -> {
                vendorsExpanded = !vendorsExpanded
                adapter?.updateItems(vendorItems, vendorsExpanded, consentItemCount)
            }
            2 -> {
                legIntVendorsExpanded = !legIntVendorsExpanded
                // The leg-int rows always sit right above the footer, whichever sections are open.
                adapter?.updateItems(legIntVendorItems, legIntVendorsExpanded, items.size - 1)
            }
        }
    }

    // Same as addVendors but for legitimate interest: rows are on when the vendor id is in
    // ConsentState.allowedVendorLegInts.
    private fun addLegIntVendors(legIntVendors: List<Vendor>) {
        legIntVendors.sortedWith(VendorComparators).let { vendors ->
            vendors.forEach { vendor ->
                legIntVendorItems.add(
                    VendorAdapterItem(
                        id = vendor.id,
                        name = vendor.name ?: "",
                        isTurned = ConsentState.allowedVendorLegInts.contains(vendor.id),
                        type = 6,
                        vendor.isCustom(),
                        ConsentState.vendorHasLegIntPurposes(vendor)
                    )
                )
                totalItemCount++
            }
        }

        items.addAll(legIntVendorItems)
    }

    // Adds the consent section header with id 1, the value onExpandClicked uses for vendorItems.
    // Categories 96 and 97 get the consent-required caption, the rest the processing caption. It
    // counts toward consentItemCount because it sits above the vendor rows, and no divider is
    // requested for category 99.
    private fun addProcessingHeader(
        hasConsentVendors: Boolean,
        pubIsEnabled: Boolean,
        consentVendorsListIsEmpty: Boolean
    ) {
        if ((hasConsentVendors && pubIsEnabled) || !consentVendorsListIsEmpty) {
            items.add(
                VendorAdapterItem(
                    1,
                    if (selectedCategory == 96 || selectedCategory == 97) ConsentState.langLocalization?.purposeDetailsRequiringConsentFor
                        ?: "" else ConsentState.langLocalization?.featureDetailsProcessingDataFor
                        ?: "",
                    type = 3
                )
            )
            consentItemCount++
            totalItemCount++
            vendorsExpanded = true
            showPurposeDivider = selectedCategory != 99
        }
    }

    // As called from rebuildList, this evaluates to true when the publisher claims legitimate
    // interest for the purpose or at least one vendor does; for categories 97, 99 and 100 it never
    // adds the header, because no leg-int vendors are collected there. The header id 2 matches the
    // leg-int branch of onExpandClicked.
    private fun addLegIntHeader(
        legIntVendorsListIsEmpty: Boolean,
        hasLegIntVendors: Boolean,
        pubHasLegInt: Boolean
    ) {
        if (hasLegIntVendors && pubHasLegInt || !legIntVendorsListIsEmpty) {
            items.add(
                VendorAdapterItem(
                    2,
                    ConsentState.langLocalization?.purposeDetailsClaimingLegitimateInterestFor
                        ?: "",
                    type = 3
                )
            )
            totalItemCount++
            legIntVendorsExpanded = true
            showLegIntDivider = selectedCategory != 99
        }
    }

    // As called from rebuildList, the publisher row appears when the publisher claims legitimate
    // interest for the purpose; its switch reflects ConsentState.publisherTransparencyFlag. The
    // vendor header here uses type 8 rather than the consent section's 5.
    private fun addLegIntConsentHeaders(
        hasLegIntVendors: Boolean,
        pubHasLegInt: Boolean,
        legIntVendorsListIsEmpty: Boolean
    ) {
        if (pubHasLegInt && hasLegIntVendors) {
            legIntVendorItems.add(
                VendorAdapterItem(
                    name = ConsentState
                        .configuration
                        ?.consentDataConfig
                        ?.publisher
                        ?.name ?: "",
                    isTurned = ConsentState.publisherTransparencyFlag,
                    type = 4,
                    claimsConsent = ConsentState.hasPublisherLegIntPurposes()
                )
            )

            totalItemCount++
        }
        if (!legIntVendorsListIsEmpty) {
            legIntVendorItems.add(
                VendorAdapterItem(
                    name = ConsentState.langLocalization?.thirdPartyVendors
                        ?: "",
                    type = 8
                )
            )

            totalItemCount++
        }
    }

    // Applies the section-wide legitimate-interest switch to the selected purpose. Turning it on
    // adds the id once to allowedLegIntPurposes and notifies the parent with type 103. Turning it
    // off only removes the id and sends no notification.
    override fun onLegitimateInterestChanged(checked: Boolean) {
        if (selectedId != -1 && selectedType != -1) {
            if (checked) {
                if (!ConsentState.allowedLegIntPurposes.contains(selectedId)) {
                    ConsentState.allowedLegIntPurposes.add(selectedId)
                }

                notifyParentScreen(selectedId, 103)
            } else {
                if (ConsentState.allowedLegIntPurposes.contains(selectedId)) {
                    ConsentState.allowedLegIntPurposes.remove(selectedId)
                }
            }
            allLegIntObjected = checked
            adapter?.setLegIntChecked(checked)
            // Only turning on flips every leg-int vendor row on; turning off leaves the vendor
            // rows as they were.
            run {
                legIntVendorItems.forEach { item ->
                    if (checked) item.isTurned = checked
                }
            }

            // Posting defers the full refresh to the list's message queue, after the current
            // callback returns.
            pmNewList.post {
                adapter?.notifyDataSetChanged()
            }
        }
    }


    // No effect when the host activity is not a ParentHomeScreen.
    private fun notifyParentScreen(id: Int, type: Int?) {
        (activity as? ParentHomeScreen)?.onVendorRangeChanged(id, type)
    }

    // Finds the entry with this id in the category's list. When the list or entry is missing,
    // nothing is set and the list is not rebuilt, so the previous page stays.
    private fun loadDetails(id: Int, fragmentId: Int?) {
        when (fragmentId) {
            96, 98 -> {
                ConsentState
                    .vendorList?.purposesList?.find { it.id == id }
                    ?.let {
                        selectedId = it.id
                        selectedType = 96
                        detailsTitle =
                            ConsentState.langLocalization?.purposesDetailsTitle
                                ?: ""
                        detailsName =
                            it.getTranslated(ConsentState.language).getFormattedName()
                        detailsDescription =
                            it.getTranslated(ConsentState.language).description
                                ?: ""
                        detailsDescriptionLegal =
                            it.getTranslated(ConsentState.language).descriptionLegal
                                ?: ""

                        rebuildList(id, fragmentId)
                    }
            }
            97 -> {
                ConsentState.vendorList?.specialPurposesList?.find { it.id == id }
                    ?.let {
                        selectedId = it.id
                        selectedType = 97
                        detailsTitle =
                            ConsentState.langLocalization?.specialPurposeDetailsTitle
                                ?: ""
                        detailsName =
                            it.getTranslated(ConsentState.language).formattedName
                        detailsDescription =
                            it.getTranslated(ConsentState.language).description
                                ?: ""
                        detailsDescriptionLegal =
                            it.getTranslated(ConsentState.language).descriptionLegal
                                ?: ""

                        rebuildList(id, fragmentId)
                    }
            }
            99 -> {
                ConsentState.vendorList?.featuresList?.find { it.id == id }
                    ?.let {
                        selectedId = it.id
                        selectedType = 99
                        detailsTitle =
                            ConsentState.langLocalization?.featureDetailsTitle
                                ?: ""
                        detailsName =
                            it.getTranslated(ConsentState.language).formattedName
                        detailsDescription =
                            it.getTranslated(ConsentState.language).description
                                ?: ""
                        detailsDescriptionLegal =
                            it.getTranslated(ConsentState.language).descriptionLegal
                                ?: ""

                        rebuildList(id, fragmentId)
                    }
            }
            100 -> {
                ConsentState.vendorList?.specialFeaturesList?.find { it.id == id }
                    ?.let {
                        selectedType = 100
                        selectedId = it.id
                        detailsTitle =
                            ConsentState.langLocalization?.specialFeaturesDetailsTitle
                                ?: ""
                        detailsName =
                            it.getTranslated(ConsentState.language).formattedName
                        detailsDescription =
                            it.getTranslated(ConsentState.language).description
                                ?: ""
                        detailsDescriptionLegal =
                            it.getTranslated(ConsentState.language).descriptionLegal
                                ?: ""
                        rebuildList(id, fragmentId)
                    }
            }
        }
    }

    // Collects the vendors that declare the id for the category, and for purposes also those
    // claiming legitimate interest. It then builds rows in display order, computes flags and
    // replaces the adapter.
    private fun rebuildList(id: Int, fragmentId: Int) {
        clearItems()
        var vendors: List<Vendor> = emptyList()
        var legIntVendors: List<Vendor> = emptyList()
        var pubHasConsent = false
        var pubHasLegInt = false
        // A missing publisher configuration counts as disabled, which makes every publisher flag
        // below false.
        val pubIsEnabled = ConsentState.publisherConfiguration?.enabled ?: false
        when (fragmentId) {
            96, 98 -> {
                ConsentState.vendorList?.vendorsList?.let { list ->
                    vendors = list.filter { vendor ->
                        vendor.purposes?.contains(id) == true
                    }
                    legIntVendors = list.filter { vendor ->
                        vendor.legIntPurposes?.contains(id) == true
                    }
                }
                pubHasConsent =
                    ConsentState.publisherConfiguration?.purposes?.contains(id) == true && pubIsEnabled
                pubHasLegInt =
                    ConsentState.publisherConfiguration?.legIntPurposes?.contains(
                        id
                    ) == true && pubIsEnabled
            }
            97 -> {
                ConsentState.vendorList?.vendorsList?.let { list ->
                    vendors = list.filter { vendor ->
                        vendor.specialPurposes?.contains(id) == true
                    }
                }
                pubHasConsent =
                    ConsentState.publisherConfiguration?.specialPurposes?.contains(
                        id
                    ) == true && pubIsEnabled
            }
            99 -> {
                ConsentState.vendorList?.vendorsList?.let { list ->
                    vendors = list.filter { vendor ->
                        vendor.features?.contains(id) == true
                    }
                }
                pubHasConsent =
                    ConsentState.publisherConfiguration?.features?.contains(id) == true && pubIsEnabled
            }
            100 -> {
                ConsentState.vendorList?.vendorsList?.let { list ->
                    vendors =
                        list.filter { vendor -> vendor.specialFeatures?.contains(id) == true }
                }
                // Special features never show a publisher row.
                pubHasConsent = false
            }
        }

        // Order matters: consentItemCount must only count rows above the consent vendors, and each
        // section's headers must be in its list before addVendors or addLegIntVendors copies that
        // list into items.
        addDescription()
        addDivider()
        addProcessingHeader(pubHasConsent, pubIsEnabled, vendors.isEmpty())
        addConsentHeaders(pubHasConsent, pubIsEnabled, vendors.isEmpty())
        addVendors(vendors)
        addLegIntHeader(legIntVendors.isEmpty(), pubHasLegInt, pubIsEnabled)
        addLegIntConsentHeaders(pubHasLegInt, pubIsEnabled, legIntVendors.isEmpty())
        addLegIntVendors(legIntVendors)
        addFooter()
        // Runs after clearItems has reset the flags, so the adapter below receives freshly
        // computed switch states.
        updateToggleState()

        // Example: for purpose 1 in category 96, locked and listed in the publisher's purposes
        // with no consent vendors, this is true; with one consent vendor it is false. Category 97
        // always yields true.
        showLockedPurposeNote =
            if (selectedCategory == 96) ConsentState.publisherConfiguration?.lockedPurposes?.contains(
                selectedId
            ) == true && ConsentState.publisherConfiguration?.purposes?.contains(
                selectedId
            ) == true && vendors.isEmpty() else selectedCategory == 97

        allLegIntLocked =
            if (selectedCategory == 96) ConsentState.publisherConfiguration?.lockedPurposes?.contains(
                selectedId
            ) == true && ConsentState.publisherConfiguration?.legIntPurposes?.contains(
                selectedId
            ) == true && legIntVendors.isEmpty() else selectedCategory == 97

        // A new adapter is built on every rebuild and captures the current flags and texts; the
        // four listener slots are all this fragment.
        adapter = PrivacyListAdapter(
            selectedId,
            selectedCategory,
            detailsTitle,
            detailsName,
            detailsDescription,
            detailsDescriptionLegal,
            requireContext(),
            ConsentState.langLocalization,
            ConsentState.uiConfig,
            items,
            this,
            this,
            this,
            this,
            ConsentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName,
            ConsentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidSemiBoldFontName,
            showPurposeDivider,
            showLegIntDivider,
            allPurposesConsented,
            allLegIntObjected,
            showLockedPurposeNote,
            allLegIntLocked
        )

        pmNewList?.adapter = adapter
        adapter?.setItems(items)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // The intro row text follows the category; any other value falls back to the general intro
    // description.
    private fun addDescription() {
        items.add(
            VendorAdapterItem(
                name = when (selectedCategory) {
                    96, 98 -> ConsentState.langLocalization?.purposesDetailsDescription
                        ?: ""
                    97 -> ConsentState.langLocalization?.specialPurposeDetailsDescription
                        ?: ""
                    99 -> ConsentState.langLocalization?.featureDetailsDescription
                        ?: ""
                    100 -> ConsentState.langLocalization?.specialFeaturesDetailsDescription
                        ?: ""
                    else -> ConsentState.langLocalization?.introDescription
                        ?: ""
                },
                type = 1
            )
        )
        consentItemCount++
        totalItemCount++
    }

    // Counted in consentItemCount because it sits above the consent vendor rows.
    private fun addDivider() {
        items.add(
            VendorAdapterItem(
                type = 2
            )
        )
        consentItemCount++
        totalItemCount++
    }

    // Resets expansion and applies the configured background colour; called once from
    // onViewCreated.
    private fun setupLayout() {
        vendorsExpanded = true
        legIntVendorsExpanded = true
        pmPurposeDetailsParentLayout?.safeSetBackgroundColor(
            ConsentState.uiConfig?.backgroundColor
        )
    }

    // Not counted in totalItemCount; it stays the last row, which the leg-int expand position
    // relies on.
    private fun addFooter() {
        items.add(VendorAdapterItem(type = 7))
    }

    override fun onVendorClicked(vendorId: Int, position: Int) {
        getNavigator().onSecondLayerPageChanged(vendorId, position)
    }

    // Ignores which vendor was switched and always sends the navigator the fixed pair -5, 1.
    override fun onVendorSwitch(vendorId: Int, position: Int) {
        getNavigator().onSecondLayerPageChanged(-5, 1)
    }

    override fun onBackClicked() {
        activity?.onBackPressed()
    }

    // Must run before each rebuild, because all add methods append to these lists and counters.
    private fun clearItems() {
        items.clear()
        vendorItems.clear()
        legIntVendorItems.clear()
        consentItemCount = 0
        totalItemCount = 0
        showPurposeDivider = false
        allPurposesConsented = false
        showLegIntDivider = false
        allLegIntObjected = false
    }

    // When the fragment has no context yet, it retries every 100 ms on a Handler bound to the
    // calling thread's Looper until one is available. The type argument serves as both the
    // selected category and the lookup category; fragmentId is only passed on to the retry.
    fun openDetails(id: Int, type: Int?, fragmentId: Int?) {
        if (context != null) {
            selectedCategory = type ?: -1
            selectedId = id
            updateToggleState()
            loadDetails(id, type)
        } else Handler().postDelayed(
            { openDetails(id, type, fragmentId) },
            100L
        )
    }

    // Mirrors onLegitimateInterestChanged for consent, using the id list ConsentListStore returns
    // for the selected type. The parent hears onVendorRangeChanged only when the id is newly
    // added, but onPurposeRangeChanged after every change.
    override fun onConsentChanged(checked: Boolean) {
        if (selectedId != -1 && selectedType != -1) {
            if (checked) {
                if (!ConsentListStore.idsForType(selectedType).contains(selectedId)) {
                    ConsentListStore.idsForType(selectedType).add(selectedId)
                    notifyParentScreen(selectedId, selectedType)
                }
            } else {
                if (ConsentListStore.idsForType(selectedType).contains(selectedId)) {
                    ConsentListStore.idsForType(selectedType).remove(selectedId)
                }
            }
            (activity as? ParentHomeScreen)?.onPurposeRangeChanged(selectedId, selectedType)
            allPurposesConsented = checked
            adapter?.setConsentChecked(checked)
            // Turning on flips every consent vendor row on; turning off leaves them unchanged.
            run {
                vendorItems.forEach { item ->
                    if (checked) item.isTurned = checked
                }
            }
            pmNewList.post {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    // For categories 96 and 98, && binds tighter than ||: consent shows on when the purpose is
    // allowed or both locked and claimed by the publisher. Legitimate interest also shows on
    // whenever ConsentState.consentData is null. For category 100 both flags follow
    // allowedSpecialFeatures. For 97 and 99 the flags keep their current values, which are false
    // after clearItems.
    private fun updateToggleState() {
        if (selectedCategory == 96 || selectedCategory == 98) {
            allPurposesConsented =
                ConsentState.allowedPurposes.contains(selectedId) || ConsentState.publisherConfiguration?.lockedPurposes?.contains(
                    selectedId
                ) == true && ConsentState.publisherConfiguration?.purposes?.contains(
                    selectedId
                ) == true
            allLegIntObjected =
                ConsentState.consentData == null || ConsentState.allowedLegIntPurposes.contains(
                    selectedId
                ) || ConsentState.publisherConfiguration?.lockedPurposes?.contains(
                    selectedId
                ) == true && ConsentState.publisherConfiguration?.legIntPurposes?.contains(
                    selectedId
                ) == true
        }
        else if (selectedCategory == 100) {
            allPurposesConsented =
                ConsentState.allowedSpecialFeatures.contains(selectedId)
            allLegIntObjected =
                ConsentState.allowedSpecialFeatures.contains(selectedId)
        }
    }
}
