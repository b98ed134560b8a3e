package com.selmemex.mobilesdk.privacy.vendors

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.categoryview.SwitchCategoryAdapter
import com.selmemex.mobilesdk.model.Feature
import com.selmemex.mobilesdk.model.Purpose
import com.selmemex.mobilesdk.model.SpecialFeature
import com.selmemex.mobilesdk.model.SpecialPurpose
import com.selmemex.mobilesdk.model.SwitchCategory
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import com.selmemex.mobilesdk.util.ConsentListStore
import com.selmemex.mobilesdk.util.HtmlFormatter
import com.selmemex.mobilesdk.viewextensions.addTextColorSelector
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.underLineText

/**
 * Fragment that displays and manages Purposes and Features categories for user consent.
 *
 * This fragment provides:
 * - Two recycler views: one for Purposes (96, 97) and one for Features (99, 100)
 * - "Give/Revoke consent to all" functionality
 * - Styling and localization based on ConsentState configuration
 * - Individual category selection/deselection
 *
 * Types handled:
 * - 96: Purposes
 * - 97: Special Purposes
 * - 99: Features
 * - 100: Special Features
 */
internal class PurposesListFragment : BasePrivacyFragment(), SwitchCategoryAdapter.SwitchCategoryListener {

    private var purposesAdapter: SwitchCategoryAdapter? = null
    private var featuresAdapter: SwitchCategoryAdapter? = null
    private var allConsentGiven: Boolean = false
    private val purposeCategories: MutableList<SwitchCategory> = mutableListOf()
    private val featureCategories: MutableList<SwitchCategory> = mutableListOf()

    /**
     * The screen listener takes the arguments in the order id, type, index.
     */
    override fun onItemClicked(index: Int, type: Int, id: Int) {
        getScreenActionListener().onFirstLayerPageChanged(id, type, index)
    }

    /**
     * Adapters are created before the lists are filled. populateCategories then hands the filled
     * lists to existing adapters; in the other order its setCategories calls would hit null
     * adapters and do nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyStyling()
        setupRecyclerViews()
        populateCategories()
    }

    override fun getLayoutId(): Int {
        return R.layout.lr_privacy_manager_fragment_purposes_list
    }

    /**
     * Applies UI styling (colors, texts and fonts) to the fragment views.
     */
    private fun applyStyling() {
        // requireView and requireContext below throw when the fragment is not attached, so styling
        // is skipped then.
        if (context == null) return
        val consentState = ConsentState.instance

        // Apply colors
        consentState.uiConfig?.let { uiConfig ->
            requireView().findViewById<TextView>(R.id.pmTitleTv).safeSetTextColor(uiConfig.tabTitleFontColor)
            requireView().findViewById<ConstraintLayout>(R.id.pmPlParentLayout)?.safeSetBackgroundColor(uiConfig.backgroundColor)
            requireView().findViewById<TextView>(R.id.pmTitleDescTv)?.safeSetTextColor(uiConfig.paragraphFontColor)
            requireView().findViewById<TextView>(R.id.pmPurposeExplanationText)?.safeSetTextColor(uiConfig.paragraphFontColor)
            requireView().findViewById<TextView>(R.id.pmPlConsentAllTv)?.addTextColorSelector(uiConfig.accentFontColor)
            requireView().findViewById<TextView>(R.id.pmPlFirstLabel).safeSetTextColor(uiConfig.tabTitleFontColor)
            requireView().findViewById<TextView>(R.id.pmPlSecondLabel).safeSetTextColor(uiConfig.tabTitleFontColor)
        }

        // Apply text strings
        consentState.langLocalization?.let { localization ->
            requireView().findViewById<TextView>(R.id.pmPlFirstLabel)?.text = localization.purposes
            requireView().findViewById<TextView>(R.id.pmPlSecondLabel)?.text = localization.features
            requireView().findViewById<TextView>(R.id.pmTitleTv)?.text = localization.purposesTitle
            requireView().findViewById<TextView>(R.id.pmTitleDescTv)?.text = HtmlFormatter.toSpanned(localization.purposesTabDescription)
            // Needed for links inside the HTML description to react to taps.
            requireView().findViewById<TextView>(R.id.pmTitleDescTv)?.movementMethod = LinkMovementMethod.getInstance()
            requireView().findViewById<TextView>(R.id.pmPurposeExplanationText)?.text = getString(R.string.star_at_start, localization.iabExplanation)
        }

        // Apply custom fonts
        consentState.configuration?.uiConfig?.globalUiConfig?.let { globalUiConfig ->
            requireView().findViewById<TextView>(R.id.pmTitleTv)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidBoldFontName)
            requireView().findViewById<TextView>(R.id.pmTitleDescTv)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidRegularFontName)
            requireView().findViewById<TextView>(R.id.pmPlFirstLabel)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidBoldFontName)
            requireView().findViewById<TextView>(R.id.pmPlConsentAllTv)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidSemiBoldFontName)
            requireView().findViewById<TextView>(R.id.pmPlSecondLabel)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidBoldFontName)
            requireView().findViewById<TextView>(R.id.pmPurposeExplanationText)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidRegularFontName)
        }
    }

    /**
     * Populates the purpose and feature categories from the vendor list.
     * Keeps only purposes known to the consent state or the publisher configuration
     * and marks purposes locked by the publisher configuration.
     */
    private fun populateCategories() {
        val consentState = ConsentState.instance
        val vendorList = consentState.vendorList ?: return

        // Kept purposes are in purposeIds, legIntPurposeIds or the publisher purposes or
        // legIntPurposes. In legitimate, the two isPurposeLocked clauses together reduce to "id in
        // purposeIds", so legitimate is true exactly when the id is in purposeIds or
        // isPurposeEnabledByPublisher returns true. The locked state never changes it.
        vendorList.purposesList?.filter { purpose ->
            purpose.id in consentState.purposeIds || purpose.id in consentState.legIntPurposeIds ||
                    consentState.publisherConfiguration?.purposes?.contains(purpose.id) == true
                    || consentState.publisherConfiguration?.legIntPurposes?.contains(purpose.id) == true
        }?.forEach { purpose ->
                purposeCategories.add(
                    SwitchCategory(
                        purpose.id,
                        purpose.getTranslated(consentState.language).name,
                        Purpose.Icons.getIconById(purpose.id),
                        isTurned = purpose.id in consentState.allowedPurposes,
                        showSwitch = (consentState.isPurposeLocked(purpose.id) &&  purpose.id in consentState.purposeIds) || (!consentState.isPurposeLocked(purpose.id) && purpose.id in consentState.purposeIds) || consentState.isPurposeEnabledByPublisher(purpose.id),
                        type = 96,
                        isLocked = purpose.id in (consentState.publisherConfiguration?.lockedPurposes ?: emptyList())
                    )
                )
            }

        // Special purposes are never legitimate. Their locked flag uses the same lockedPurposes
        // list as purposes.
        vendorList.specialPurposesList?.forEach { purpose ->
            purposeCategories.add(
                SwitchCategory(
                    purpose.id,
                    purpose.getTranslated(consentState.language).name,
                    SpecialPurpose.Icons.getIconById(purpose.id),
                    isTurned = purpose.id in consentState.allowedSpecialFeatures,
                    showSwitch = false,
                    type = 97,
                    isLocked = purpose.id in (consentState.publisherConfiguration?.lockedPurposes ?: emptyList())
                )
            )
        }

        purposesAdapter?.setCategories(purposeCategories)

        // Plain features always start switched off, are never legitimate and are never locked.
        vendorList.featuresList?.forEach { feature ->
            featureCategories.add(
                SwitchCategory(
                    feature.id,
                    feature.getTranslated(consentState.language).name,
                    Feature.Icons.getIconById(feature.id),
                    isTurned = false,
                    showSwitch = false,
                    type = 99
                )
            )
        }

        // Special features are always legitimate, and their initial state comes from
        // allowedSpecialFeatures.
        vendorList.specialFeaturesList?.forEach { feature ->
            featureCategories.add(
                SwitchCategory(
                    feature.id, feature.getTranslated(consentState.language).name,
                    SpecialFeature.Icons.getIconById(feature.id), isTurned = feature.id in consentState.allowedSpecialFeatures, showSwitch = true, type = 100
                )
            )
        }

        featuresAdapter?.setCategories(featureCategories)
    }

    /**
     * Updates the consent all label text and allConsentGiven state.
     */
    private fun updateConsentAllLabel() {
        val consentState = ConsentState.instance
        // Derived from ConsentState on every call rather than from the local rows, so the label
        // follows state changed elsewhere. With no localization the label text is null.
        allConsentGiven = consentState.isFullyConsented()
        view?.findViewById<TextView>(R.id.pmPlConsentAllTv)?.let { tv ->
            val localization = consentState.langLocalization
            val labelText = if (allConsentGiven) {
                localization?.revokeConsentToAll
            } else {
                localization?.giveConsentToAll
            }
            tv.underLineText(labelText)
        }
    }

    /**
     * Sets up the recycler views with adapters and click handlers.
     */
    private fun setupRecyclerViews() {
        // requireContext and requireView throw when detached; without a context no adapters are
        // created and the lists are never shown.
        if (context == null) return
        val consentState = ConsentState.instance

        // Setup Purposes RecyclerView

        purposesAdapter = SwitchCategoryAdapter(
            requireContext(),
            this,
            consentState.uiConfig?.paragraphFontColor,
            true,
            consentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidBoldFontName ?: "",
            consentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: ""
        )

        requireView().findViewById<RecyclerView>(R.id.pmPlFirstRv)?.apply {
            adapter = purposesAdapter
            setHasFixedSize(false)
            // Scrolling is left to the enclosing layout, so both lists scroll with the rest of the
            // page.
            isNestedScrollingEnabled = false
        }
        // Binds the list objects now, while they are still empty; populateCategories pushes them
        // again once filled.
        purposesAdapter?.setCategories(purposeCategories)

        // Setup Features RecyclerView

        featuresAdapter = SwitchCategoryAdapter(
            requireContext(),
            this,
            consentState.uiConfig?.paragraphFontColor,
            true,
            consentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidBoldFontName ?: "",
            consentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: ""
        )

        requireView().findViewById<RecyclerView>(R.id.pmPlSecondRv)?.apply {
            adapter = featuresAdapter
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
        }
        featuresAdapter?.setCategories(featureCategories)

        // Update consent all label based on state
        updateConsentAllLabel()

        // Setup "Give/Revoke consent to all" click handler
        requireView().findViewById<TextView>(R.id.pmPlConsentAllTv)?.setOnClickListener {

            // The flag was last set from isFullyConsented, so a click turns everything off when
            // fully consented and on otherwise. Every row is changed regardless of its locked
            // flag.
            allConsentGiven = !allConsentGiven
            purposeCategories.forEach {
                it.isTurned = allConsentGiven
                if (it.isTurned) {
                    // The contains check keeps ids unique in the per-type list, and the parent is
                    // told only about ids that were newly added. Removals are never reported.
                    val list = ConsentListStore.getConsentList(it.type)
                    if (!list.contains(it.id)) {
                        list.add(it.id)
                        notifyParentScreen(it.id, it.type)
                    }
                } else {
                    val list = ConsentListStore.getConsentList(it.type)
                    if (list.contains(it.id)) list.remove(it.id)
                }
            }
            featureCategories.forEach {
                it.isTurned = allConsentGiven
                if (it.isTurned) {
                    val list = ConsentListStore.getConsentList(it.type)
                    if (!list.contains(it.id)) {
                        list.add(it.id)
                        notifyParentScreen(it.id, it.type)
                    }
                } else {
                    val list = ConsentListStore.getConsentList(it.type)
                    if (list.contains(it.id)) list.remove(it.id)
                }
            }
            purposesAdapter?.setCategories(purposeCategories)
            featuresAdapter?.setCategories(featureCategories)
            // Recomputes allConsentGiven from ConsentState, so the flag can end up different from
            // the value just toggled.
            updateConsentAllLabel()
        }
    }

    /**
     * Callback when a switch is toggled in the adapter.
     * Updates consent list and notifies parent screen.
     *
     * @param index Position of the toggled item
     * @param type Type of the item (SwitchCategory type)
     * @param id ID of the item
     */
    override fun onSwitchToggled(index: Int, type: Int, id: Int) {
        // index is the position in the list that backs the adapter. Types 96 and 97 share
        // purposeCategories, and 99 and 100 share featureCategories. Other types are ignored.
        val category = when (type) {
            96, 97 -> purposeCategories[index].also {
                it.isTurned = !it.isTurned
                purposesAdapter?.notifyItemChanged(index)
            }

            99, 100 -> featureCategories[index].also {
                it.isTurned = !it.isTurned
                featuresAdapter?.notifyItemChanged(index)
            }

            else -> return
        }

        // Same rule as the consent-all handler: add once and notify only on the first add; removal
        // is silent.
        if (category.isTurned) {
            val list = ConsentListStore.getConsentList(category.type)
            if (!list.contains(category.id)) {
                list.add(category.id)
                notifyParentScreen(category.id, category.type)
            }
        } else {
            val list = ConsentListStore.getConsentList(category.type)
            if (list.contains(category.id)) list.remove(category.id)
        }

        updateConsentAllLabel()
    }

    /**
     * Updates the turned state of a category based on the current consent state.
     *
     * @param id The category ID to update
     * @param type The category type (96 for purpose, 100 for feature)
     */
    fun updateCategoryTurned(id: Int?, type: Int?) {
        val consentState = ConsentState.instance
        // Only types 96 and 100 are resynced from ConsentState; other types only refresh the
        // consent-all label.
        if (type == 96) {
            // Purposes are added before special purposes, so matching by id alone finds the type
            // 96 row whenever one exists. If no row matches, index is -1.
            val category = purposeCategories.firstOrNull { it.id == id }
            category?.isTurned = id in consentState.allowedPurposes
            val index = purposeCategories.indexOfFirst { it == category }
            purposesAdapter?.notifyItemChanged(index)
        } else if (type == 100) {
            // featureCategories holds type 99 rows before type 100 rows, so without the type check
            // a feature with the same id would be matched first.
            val category = featureCategories.firstOrNull { it.id == id && it.type == 100 }
            category?.isTurned = id in consentState.allowedSpecialFeatures
            val index = featureCategories.indexOfFirst { it == category }
            featuresAdapter?.notifyItemChanged(index)
        }
        updateConsentAllLabel()
    }

    /**
     * Applies vendor-specific consent by turning on the vendor's purposes and special features.
     * Adds the mapped purposes and special features to the respective allowed lists in ConsentState.
     *
     * @param vendorId The ID of the vendor to apply consent for, or -5 to apply the purposes of the publisher configuration
     */
    fun applyVendorConsent(vendorId: Int?) {
        val consentState = ConsentState.instance
        val vendorList = consentState.vendorList ?: return
        // -5 selects the publisher configuration instead of a vendor. That branch handles purposes
        // only, not special features.
        if (vendorId != -5) {
            val vendor = consentState.vendorList?.vendorsList?.find { it.id == vendorId }
            // Ids not present in the vendor list's purposes are skipped. Only allowedPurposes and
            // allowedSpecialFeatures change here; ConsentListStore is not touched and the parent
            // is not notified.
            vendor?.purposes?.forEach { pid ->
                val purpose = vendorList.purposesList?.find { it.id == pid.toInt() }
                    ?: return@forEach
                consentState.allowedPurposes.add(purpose.id)
                setCategoryTurnedOn(purpose.id, 96)
            }
            vendor?.specialFeatures?.forEach { fid ->
                val feature = vendorList.specialFeaturesList?.find { it.id == fid.toInt() }
                    ?: return@forEach
                consentState.allowedSpecialFeatures.add(feature.id)
                setCategoryTurnedOn(feature.id, 100)
            }
        } else {
            val publisherConfig = consentState.publisherConfiguration
            publisherConfig?.purposes?.forEach { pid ->
                val purpose = vendorList.purposesList?.find { it.id == pid.toInt() }
                    ?: return@forEach
                consentState.allowedPurposes.add(purpose.id)
                setCategoryTurnedOn(purpose.id, 96)
            }
        }
    }


    /**
     * Sets a specific category (purpose or feature) as turned on by ID and type.
     * Finds the category in the list, marks it as turned, and updates the adapter UI.
     *
     * @param id The category ID to turn on
     * @param type The category type (96 for purpose, 100 for feature)
     */
    private fun setCategoryTurnedOn(id: Int?, type: Int?) {
        // Only turns rows on, never off, and leaves ConsentListStore unchanged. Types other than
        // 96 and 100 just refresh the consent-all label.
        if (type == 96) {
            val category = purposeCategories.firstOrNull { it.id == id }
            category?.isTurned = true
            val index = purposeCategories.indexOfFirst { it == category }
            purposesAdapter?.notifyItemChanged(index)
        } else if (type == 100) {
            val category = featureCategories.firstOrNull { it.id == id && it.type == 100 }
            category?.isTurned = true
            val index = featureCategories.indexOfFirst { it == category }
            featuresAdapter?.notifyItemChanged(index)
        }
        updateConsentAllLabel()
    }

    /**
     * Notifies the parent screen that a category was turned on.
     *
     * @param id The ID of the changed item
     * @param type The type of the changed item
     */
    private fun notifyParentScreen(id: Int, type: Int?) {
        (activity as? ParentHomeScreen)?.onVendorRangeChanged(id, type)
    }

}
