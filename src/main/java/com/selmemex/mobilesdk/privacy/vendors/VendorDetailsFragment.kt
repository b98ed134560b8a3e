/*
 * Shows the detail page for either the publisher or one vendor: a title and description, a consent
 * switch, a legitimate-interest switch, and three collapsible lists (purposes, legitimate-interest
 * purposes, features). All data is read from and written to the shared ConsentState singleton;
 * vendor consent is also kept in ConsentListStore. onViewCreated styles the views, sets the
 * starting switch states, attaches the switch listeners and creates empty adapters. The host later
 * calls showVendorDetails, which records selectedId, fills the three item lists and sets the
 * switches. The switch listeners then write the user's changes back and reload the lists, and the
 * id -5 sends every step through the publisher configuration instead of a vendor entry.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.categoryview.SwitchCategoryAdapter
import com.selmemex.mobilesdk.model.Feature
import com.selmemex.mobilesdk.model.Purpose
import com.selmemex.mobilesdk.model.SpecialFeature
import com.selmemex.mobilesdk.model.SpecialPurpose
import com.selmemex.mobilesdk.model.SwitchCategory
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import com.selmemex.mobilesdk.ui.activity.WebViewScreen
import com.selmemex.mobilesdk.util.ConsentListStore
import com.selmemex.mobilesdk.util.HtmlFormatter
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.isDarkMode
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetSwitchColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconByName
import com.selmemex.mobilesdk.viewextensions.underLineText

/**
 * Also acts as the listener for all three SwitchCategoryAdapter instances, so toggles and item
 * clicks from any of the lists arrive here and are told apart only by their request code.
 */
internal class VendorDetailsFragment : BasePrivacyFragment(), SwitchCategoryAdapter.SwitchCategoryListener {

    /**
     * The adapters stay null until setupRecyclerViews runs with an attached context; every use
     * goes through ?., so calls made before then only update views.
     */
    private var purposesAdapter: SwitchCategoryAdapter? = null
    private var legIntAdapter: SwitchCategoryAdapter? = null
    private var featuresAdapter: SwitchCategoryAdapter? = null

    /**
     * These are the backing lists handed to the adapters. The loaders clear and refill them in
     * place, and onSwitchToggled indexes them by adapter position, so a row's position must match
     * its index here.
     */
    private val purposeItems = mutableListOf<SwitchCategory>()
    private val legIntItems = mutableListOf<SwitchCategory>()
    private val featureItems = mutableListOf<SwitchCategory>()

    /**
     * It is -1 until showVendorDetails runs. The value -5 selects the publisher; any other value
     * is looked up as a vendor id in vendorList. Both switch listeners read it at toggle time.
     */
    private var selectedId: Int = -1
    /**
     * This is the key the consent switch passes to ConsentListStore.getList. It is set to 101 when
     * a vendor, not the publisher, is shown.
     */
    private var lastRequestCode: Int = -1

    // ─── Layout ──────────────────────────────────────────────────────────────

    override fun getLayoutId() = R.layout.lr_privacy_manager_fragment_vendors_details

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // applyUiConfig runs before setupRecyclerViews, so the adapters are still null during it;
        // only text views and switches are set up at that point.
        applyUiConfig()
        setupRecyclerViews()
    }

    /**
     * Flips isTurned on the local item and resubmits the whole list to the matching adapter;
     * nothing is written to ConsentState here. Codes 96 and 97 share the purposes list, 98 is
     * legitimate interest, and 99 and 100 share the features list, so code 97 at position 3 flips
     * the fourth purposes item. A position outside the list throws IndexOutOfBoundsException, and
     * unknown codes are ignored.
     */
    override fun onSwitchToggled(position: Int, requestCode: Int, id: Int) {
        when (requestCode) {
            96, 97  -> { purposeItems[position].isTurned = !purposeItems[position].isTurned; purposesAdapter?.setCategories(purposeItems) }
            98      -> { legIntItems[position].isTurned = !legIntItems[position].isTurned; legIntAdapter?.setCategories(legIntItems) }
            99, 100 -> { featureItems[position].isTurned = !featureItems[position].isTurned; featuresAdapter?.setCategories(featureItems) }
            else -> {}
        }
    }

    override fun onItemClicked(position: Int, requestCode: Int, id: Int) {
        // Passes the click to the listener from the base class, with the argument order changed to
        // id, requestCode, position.
        getCategoryClickListener().onFirstLayerPageChanged(id, requestCode, position)
    }

    // ─── Setup ───────────────────────────────────────────────────────────────

    private fun applyUiConfig() {
        // Without an attached context nothing is styled, and the switch listeners further down are
        // not attached either.
        val context = context ?: return
        val state = ConsentState.instance

        // Everything in this block happens only when a uiConfig is present, including setting the
        // switch states and attaching the switch listeners.
        state.uiConfig?.let { config ->
            requireView().findViewById<TextView>(R.id.pmTitleTv).safeSetTextColor(config.tabTitleFontColor)
            view?.findViewById<TextView?>(R.id.pmTitleDescTv)?.let { it.safeSetTextColor(config.paragraphFontColor) }
            // Color.parseColor throws on malformed text; only null and blank values are filtered
            // out before it.
            config.backgroundColor?.let { colorHex ->
                if (colorHex.isNotBlank()) requireView().findViewById<ConstraintLayout>(R.id.pmVdParentLayout)
                    .setBackgroundColor(Color.parseColor(colorHex))
            }
            view?.findViewById<TextView?>(R.id.pmVdLegitimeInterestTv)?.let { it.safeSetTextColor(config.paragraphFontColor) }
            view?.findViewById<TextView?>(R.id.pmVdNameTv)?.let { it.safeSetTextColor(config.paragraphFontColor) }
            view?.findViewById<TextView?>(R.id.pmVdVendorConsentTv)?.let { it.safeSetTextColor(config.paragraphFontColor) }
            // Picks the back-arrow drawable by dark mode; the end icon is given as no_icon.
            view?.findViewById<TextView?>(R.id.pmVdNameTv)?.setStartAndEndIconByName(
                if (context.isDarkMode()) "arrow_left_white" else "arrow_left", "no_icon"
            )
            // Index 0 of compoundDrawables is the start drawable just set. It is tinted with the
            // paragraph colour only when a non-blank colour exists.
            val drawableStart = view?.findViewById<TextView?>(R.id.pmVdNameTv)?.compoundDrawables?.getOrNull(0)
            config.paragraphFontColor?.takeIf { it.isNotBlank() }?.let { colorHex ->
                drawableStart?.let { DrawableCompat.setTint(DrawableCompat.wrap(it), Color.parseColor(colorHex)) }
            }
            view?.findViewById<TextView?>(R.id.pmPurposeExplanationText)?.let { it.safeSetTextColor(config.paragraphFontColor) }
            view?.findViewById<View?>(R.id.pmVdFirstExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.let {
                it.safeSetTextColor(config.paragraphFontColor)
            }
            view?.findViewById<View?>(R.id.pmVdSecondExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.let {
                it.safeSetTextColor(config.paragraphFontColor)
            }
            view?.findViewById<View?>(R.id.pmVdThirdExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.let {
                it.safeSetTextColor(config.paragraphFontColor)
            }
            val isDark = context.isDarkMode()
            // Both switches are coloured by dark mode alone, not by any uiConfig value.
            view?.findViewById<SwitchCompat?>(R.id.pmVdVendorConsentSwitch)?.let {
                it.safeSetSwitchColor(isDark, context)
            }
            view?.findViewById<SwitchCompat?>(R.id.pmVdLegitimateInterestSwitch)?.let {
                it.safeSetSwitchColor(isDark, context)
            }
            // Apply consent states
            applyConsentStates()
            // Apply the selected vendor's consent states and visibility
            val vendor = state.vendorList?.vendorsList?.find { it.id == selectedId }
            // Publisher-level states are applied first. They are overridden by the vendor's own
            // states only when selectedId matches a vendor in vendorList.
            if (vendor != null) {
                applyVendorConsent(vendor)
            }

            // The listeners are attached after the checked states above are set, so those first
            // settings do not call them. Later isChecked changes from showVendorDetails do call
            // them whenever the value differs.
            view?.findViewById<SwitchCompat?>(R.id.pmVdLegitimateInterestSwitch)
                ?.setOnCheckedChangeListener(LegIntSwitchListener(context, this))


            view?.findViewById<SwitchCompat?>(R.id.pmVdVendorConsentSwitch)
                ?.setOnCheckedChangeListener(ConsentSwitchListener(context, this))

            // The policy link and the divider use the accent colour, read again from ConsentState.
            view?.findViewById<TextView?>(R.id.pmVdViewPrivacyPolicyLink)?.let {
                it.safeSetTextColor(ConsentState.instance.uiConfig?.accentFontColor)
            }
            view?.findViewById<View?>(R.id.dividerView)?.let {
                it.safeSetBackgroundColor(ConsentState.instance.uiConfig?.accentFontColor)
            }
        }

        // Texts come from the localization object, and missing strings become empty.
        // iabExplanation is inserted into the star_at_start format string.
        state.langLocalization?.let { loc ->
            view?.findViewById<TextView?>(R.id.pmPurposeExplanationText)?.text = getString(R.string.star_at_start, loc.iabExplanation ?: "")
            view?.findViewById<View?>(R.id.pmVdFirstExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.text = loc.vendorDetailsRequiringConsentFor ?: ""
            view?.findViewById<View?>(R.id.pmVdSecondExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.text = loc.vendorDetailsClaimingLegitimateInterestFor ?: ""
            view?.findViewById<View?>(R.id.pmVdThirdExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.text = loc.vendorDetailsSupportingFeature ?: ""
            view?.findViewById<TextView?>(R.id.pmVdVendorConsentTv)?.text = loc.consent ?: ""
            view?.findViewById<TextView?>(R.id.pmVdLegitimeInterestTv)?.text = loc.legitimateInterest ?: ""
            view?.findViewById<TextView?>(R.id.pmVdViewPrivacyPolicyLink)?.let {
                it.underLineText(loc.viewPrivacyPolicy)
            }
        }

        // Bold is used for the title, the vendor name and the section headers, semi-bold for the
        // policy link, and regular for the rest. Null font names are passed straight to
        // applyCustomFont.
        state.configuration?.uiConfig?.globalUiConfig?.let { config ->
            view?.findViewById<TextView?>(R.id.pmTitleTv)?.let { it.applyCustomFont(config.androidCustomFont?.androidBoldFontName)}
            view?.findViewById<TextView?>(R.id.pmTitleDescTv)?.let { it.applyCustomFont(config.androidCustomFont?.androidRegularFontName)}
            view?.findViewById<TextView?>(R.id.pmVdNameTv)?.let { it.applyCustomFont(config.androidCustomFont?.androidBoldFontName)}
            view?.findViewById<TextView?>(R.id.pmVdViewPrivacyPolicyLink)?.let { it.applyCustomFont(config.androidCustomFont?.androidSemiBoldFontName)}
            view?.findViewById<TextView?>(R.id.pmVdVendorConsentTv)?.let { it.applyCustomFont(config.androidCustomFont?.androidRegularFontName)}
            view?.findViewById<TextView?>(R.id.pmVdLegitimeInterestTv)?.let { it.applyCustomFont(config.androidCustomFont?.androidRegularFontName)}
            view?.findViewById<View?>(R.id.pmVdFirstExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.let { it.applyCustomFont(config.androidCustomFont?.androidBoldFontName) }
            view?.findViewById<View?>(R.id.pmVdSecondExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.let { it.applyCustomFont(config.androidCustomFont?.androidBoldFontName) }
            view?.findViewById<View?>(R.id.pmVdThirdExpandableTitle)?.findViewById<TextView?>(R.id.pmExpandTitle)?.let { it.applyCustomFont(config.androidCustomFont?.androidBoldFontName) }
            view?.findViewById<TextView?>(R.id.pmPurposeExplanationText)?.let { it.applyCustomFont(config.androidCustomFont?.androidRegularFontName) }
        }
    }

    /**
     * A name shown with isPublisher false is wrapped in the asterisk format string. The vendor
     * branch passes isCustom() here, so custom vendors also show the plain name. The link opens
     * WebViewScreen with the URL in the privacy_url extra, which may be null. Each call replaces
     * the previous click listener.
     */
    private fun setupVendorHeader(name: String, isPublisher: Boolean, policyUrl: String?) {
        view?.findViewById<TextView?>(R.id.pmVdNameTv)?.text =
            if (isPublisher) name else getString(R.string.asterisk, name)
        view?.findViewById<TextView?>(R.id.pmVdViewPrivacyPolicyLink)?.setOnClickListener {
            startActivity(Intent(activity, WebViewScreen::class.java).apply {
                putExtra("privacy_url", policyUrl)
            })
        }
    }

    /**
     * Checks selectedId, not vendor.id, against allowedVendors and allowedVendorLegInts, so
     * selectedId must already hold this vendor's id.
     */
    private fun applyVendorConsent(vendor: Vendor) {
        val state = ConsentState.instance
        setSwitchStates(state.allowedVendors.contains(selectedId), state.allowedVendorLegInts.contains(selectedId))
        setConsentVisibility(state.vendorHasPurposes(vendor), state.vendorHasLegIntPurposes(vendor))
    }

    /**
     * Publisher counterpart of applyVendorConsent: visibility comes from the publisher's purposes,
     * and the switch states come from transparencyConsent and publisherTransparencyFlag.
     */
    private fun applyConsentStates() {
        val state = ConsentState.instance
        setConsentVisibility(state.hasPublisherPurposes(), state.hasPublisherLegIntPurposes())
        setSwitchStates(state.transparencyConsent, state.publisherTransparencyFlag)
    }

    /**
     * Shows or hides the consent switch and its label from hasPurposes. refreshPurposesList sets
     * the same two views, so whichever of the two runs last decides their visibility.
     */
    private fun setConsentVisibility(hasPurposes: Boolean, hasLegIntPurposes: Boolean) {
        view?.findViewById<SwitchCompat?>(R.id.pmVdVendorConsentSwitch)?.visibility =
            if (hasPurposes) View.VISIBLE else View.GONE
        view?.findViewById<TextView?>(R.id.pmVdVendorConsentTv)?.visibility =
            if (hasPurposes) View.VISIBLE else View.GONE
    }

    /**
     * Setting isChecked calls the attached OnCheckedChangeListener whenever the value changes, so
     * this can write consent back through the listeners.
     */
    private fun setSwitchStates(consentSwitch: Boolean, legIntSwitch: Boolean) {
        view?.findViewById<SwitchCompat?>(R.id.pmVdVendorConsentSwitch)?.isChecked = consentSwitch
        view?.findViewById<SwitchCompat?>(R.id.pmVdLegitimateInterestSwitch)?.isChecked = legIntSwitch
    }

    // ─── RecyclerViews ────────────────────────────────────────────────────────

    private fun setupRecyclerViews() {
        // Without a context no adapters are created, so later setCategories calls on them do
        // nothing.
        context?.let { ctx ->
            val state = ConsentState.instance
            val paragraphColor = state.uiConfig?.paragraphFontColor
            // A missing font name becomes an empty string here, while applyUiConfig passes nulls.
            val regularFont = state.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: ""
            val boldFont = state.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidBoldFontName ?: ""

            purposesAdapter = SwitchCategoryAdapter(ctx, this, paragraphColor, boldFontName = boldFont, regularFontName = regularFont)
            legIntAdapter = SwitchCategoryAdapter(ctx, this, paragraphColor, boldFontName = boldFont, regularFontName = regularFont)
            featuresAdapter = SwitchCategoryAdapter(ctx, this, paragraphColor, boldFontName = boldFont, regularFontName = regularFont)
            // Fixed size is turned off because every load changes the item count.
            view?.findViewById<RecyclerView?>(R.id.pmVdFirstRv)?.apply {
                adapter = purposesAdapter
                setHasFixedSize(false)
                isNestedScrollingEnabled = false
            }
            // Submits whatever the lists hold now, which is empty unless showVendorDetails has
            // already filled them.
            purposesAdapter?.setCategories(purposeItems)

            view?.findViewById<RecyclerView?>(R.id.pmVdSecondRv)?.apply {
                adapter = legIntAdapter
                setHasFixedSize(false)
                isNestedScrollingEnabled = false
            }
            legIntAdapter ?.setCategories(legIntItems)

            view?.findViewById<RecyclerView?>(R.id.pmVdThirdRv)?.apply {
                adapter = featuresAdapter
                setHasFixedSize(false)
                isNestedScrollingEnabled = false
            }
            featuresAdapter?.setCategories(featureItems)

        }

        // requireView throws if the view is gone. The vendor name acts as the back control,
        // matching the arrow icon set in applyUiConfig.
        requireView().findViewById<TextView>(R.id.pmVdNameTv)
            .setOnClickListener { activity?.onBackPressed() }

        // Each section header toggles its own list between VISIBLE and GONE. When a refresh method
        // hides a header, the list's own visibility is left as it was.
        view?.findViewById<View?>(R.id.pmVdFirstExpandableTitle)?.setOnClickListener {
            view?.findViewById<RecyclerView?>(R.id.pmVdFirstRv)?.apply {
                visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        view?.findViewById<View?>(R.id.pmVdSecondExpandableTitle)?.setOnClickListener {
            view?.findViewById<RecyclerView?>(R.id.pmVdSecondRv)?.apply {
                visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

         view?.findViewById<View?>(R.id.pmVdThirdExpandableTitle)?.setOnClickListener {
            view?.findViewById<RecyclerView?>(R.id.pmVdThirdRv)?.apply {
                visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

    }

    // ─── Public API ───────────────────────────────────────────────────────────

    fun showVendorDetails(vendorId: Int, publisherId: Int?) {
        // If the fragment is not attached yet, this re-posts itself every 100 ms with the same
        // arguments until a context exists. The no-argument Handler constructor needs a Looper on
        // the calling thread.
        if (context == null){
            Handler().postDelayed({
                showVendorDetails(vendorId, publisherId)
            }, 100)
        } else {
            selectedId = vendorId
            // Publisher branch: sets the localized title and description, builds the header from
            // consentDataConfig.publisher, sets the publisher switch states, then calls
            // loadCategories, whose refreshes set visibility last.
            if (vendorId == -5) {
                val state = ConsentState.instance
                state.langLocalization?.let { loc ->
                    view?.findViewById<TextView?>(R.id.pmTitleTv)?.text = loc.publisherDetailsTitle ?: ""
                    view?.findViewById<TextView?>(R.id.pmTitleDescTv)?.text =
                        HtmlFormatter.toSpanned(loc.publisherDetailsDescription ?: (getString(R.string.html_break_point) + (loc.legitimateInterestNote ?: "")))
                    view?.findViewById<TextView?>(R.id.pmTitleDescTv)?.movementMethod = LinkMovementMethod.getInstance()
                }
                state.configuration?.consentDataConfig?.publisher?.let { publisher ->
                    setupVendorHeader(publisher.name ?: "", isPublisher = true, policyUrl = publisher.policyUrl)
                }

                applyConsentStates()
                loadCategories()
            } else {
                // Vendor branch: if the id is not in vendorList, only the title and description
                // change, and the lists and switches keep their previous content.
                val vendor = ConsentState.instance.vendorList?.vendorsList?.find { it.id == vendorId }
                ConsentState.instance.langLocalization?.let { loc ->
                    view?.findViewById<TextView?>(R.id.pmTitleTv)?.text = loc.vendorsDetailsTitle ?:""
                    view?.findViewById<TextView?>(R.id.pmTitleDescTv)?.text =
                        HtmlFormatter.toSpanned(loc.vendorsDetailsDescription ?: (getString(R.string.html_break_point) + (loc.legitimateInterestNote ?: "")))
                    view?.findViewById<TextView?>(R.id.pmTitleDescTv)?.movementMethod = LinkMovementMethod.getInstance()
                }
                vendor?.let {
                    setupVendorHeader(it.name ?: "", it.isCustom(), it.policyUrl)
                    loadVendorPurposes(vendorId)
                    loadVendorLegIntPurposes(vendorId)
                    loadVendorFeatures(vendorId)
                    // Set before applyVendorConsent, so the consent listener already uses key 101
                    // if the switch change below calls it.
                    lastRequestCode = 101
                    ConsentState.instance.allowedVendors.contains(vendorId)
                    // Runs after the loaders, so the consent-switch visibility from
                    // vendorHasPurposes overrides what refreshPurposesList set.
                    applyVendorConsent(it)
                }
            }
        }
    }

    // ─── Data loading ─────────────────────────────────────────────────────────

    private fun loadCategories() {
        // Fills all three lists from publisherConfiguration. Ids missing from the vendor list's
        // catalogues are skipped, so publisher purposes [1, 4, 99] with only 1 and 4 defined give
        // two rows.
        context?.let {
            val state = ConsentState.instance

            purposeItems.clear()
            legIntItems.clear()
            featureItems.clear()
            state.publisherConfiguration?.purposes?.forEach { id ->
                val purpose = state.vendorList?.purposesList?.find { it.id == id }
                // A purpose is locked when its id is in the publisher's lockedPurposes; a missing
                // configuration means unlocked.
                val isLocked = state.configuration?.consentDataConfig?.publisher?.lockedPurposes?.contains(id) ?: false
                purpose?.let {
                    purposeItems.add(
                        SwitchCategory(
                            it.id, it.getTranslated(state.language).name ?: "",
                            Purpose.Icons.getIconById(it.id), state.allowedPurposes.contains(it.id),
                            true, 96, isLocked = isLocked
                        )
                    )
                }
            }
            // Each refresh runs right after its list is filled, so header and switch visibility
            // match the new contents.
            refreshPurposesList()


            state.publisherConfiguration?.legIntPurposes?.forEach { id ->
                val purpose = state.vendorList?.purposesList?.find { it.id == id }
                val isLocked = state.configuration?.consentDataConfig?.publisher?.lockedPurposes?.contains(id) ?: false
                purpose?.let { legIntItems.add(SwitchCategory(
                    it.id,
                    it.getTranslated(state.language).name ?: "",
                    Purpose.Icons.getIconById(id),
                    state.allowedLegIntPurposes.contains(it.id),
                    true,
                    98,
                    isLocked = isLocked)) }
            }

            refreshLegIntList()


            // Features are built with both boolean arguments false and code 99, unlike the purpose
            // rows above.
            state.publisherConfiguration?.features?.forEach { id ->
                val feature = state.vendorList?.featuresList?.find { it.id == id }
                feature?.let { featureItems.add(SwitchCategory(it.id,
                    it.getTranslated(state.language).name ?: "",
                    Feature.Icons.getIconById(it.id), false, false, 99)) }
            }

            refreshFeaturesList()

        }
    }

    /**
     * Purposes and special purposes share one list. Regular purposes come first, with code 96 and
     * their allowed state; special purposes follow, with code 97 and both booleans false. No row
     * is marked locked here, unlike in loadCategories.
     */
    private fun loadVendorPurposes(vendorId: Int) {

        val vendor = ConsentState.instance.vendorList?.vendorsList?.find { it.id == vendorId }
        purposeItems.clear()
        vendor?.purposes?.forEach { id ->
            ConsentState.instance.vendorList?.purposesList?.find { it.id == id }?.let {
                purposeItems.add(SwitchCategory(
                    it.id,
                    it.getTranslated(ConsentState.instance.language).name ?: "",
                    Purpose.Icons.getIconById(it.id),
                    ConsentState.instance.allowedPurposes.contains(it.id),
                    true,
                    96)
                )
            }
        }
        vendor?.specialPurposes?.forEach { id ->
            ConsentState.instance.vendorList?.specialPurposesList?.find { it.id == id }?.let {
                purposeItems.add(SwitchCategory(
                    it.id,
                    it.getTranslated(ConsentState.instance.language).name ?: "",
                    SpecialPurpose.Icons.getIconById(it.id),
                    false,
                    false,
                    97)
                )
            }
        }
        refreshPurposesList()
    }

    /**
     * Hides the first section header, the consent label and the consent switch together when no
     * purposes were found, then resubmits the list.
     */
    private fun refreshPurposesList() {
        val visibility = if (purposeItems.isNotEmpty()) View.VISIBLE else View.GONE
        view?.findViewById<View?>(R.id.pmVdFirstExpandableTitle)?.visibility = visibility
        view?.findViewById<TextView?>(R.id.pmVdVendorConsentTv)?.visibility = visibility
        view?.findViewById<SwitchCompat?>(R.id.pmVdVendorConsentSwitch)?.visibility = visibility

        purposesAdapter?.setCategories(purposeItems)
    }


    /**
     * Only legitimate-interest ids that exist in purposesList become rows, and the checked state
     * comes from allowedLegIntPurposes.
     */
    private fun loadVendorLegIntPurposes(vendorId: Int) {
        val vendor = ConsentState.instance.vendorList?.vendorsList?.find { it.id == vendorId }
        legIntItems.clear()
        vendor?.legIntPurposes?.forEach { id ->
            ConsentState.instance.vendorList?.purposesList?.find { it.id == id }?.let {
                legIntItems.add(SwitchCategory(
                    it.id,
                    it.getTranslated(ConsentState.instance.language).name ?: "",
                    Purpose.Icons.getIconById(it.id),
                    ConsentState.instance.allowedLegIntPurposes.contains(it.id),
                    true,
                    98)
                )
            }
        }
        refreshLegIntList()
    }

    /**
     * The legitimate-interest switch, its label and the second header are shown or hidden
     * together, following whether the list is empty.
     */
    private fun refreshLegIntList() {
        val visibility = if (legIntItems.isNotEmpty()) View.VISIBLE else View.GONE
        view?.findViewById<SwitchCompat?>(R.id.pmVdLegitimateInterestSwitch)?.visibility = visibility
        view?.findViewById<TextView?>(R.id.pmVdLegitimeInterestTv)?.visibility = visibility
        view?.findViewById<View?>(R.id.pmVdSecondExpandableTitle)?.visibility = visibility
        legIntAdapter?.setCategories(legIntItems)
    }

    /**
     * Regular features use code 99 with both booleans false; special features follow with code 100
     * and their allowedSpecialFeatures state.
     */
    private fun loadVendorFeatures(vendorId: Int) {
        val vendor = ConsentState.instance.vendorList?.vendorsList?.find { it.id == vendorId }
        featureItems.clear()
        vendor?.features?.forEach { id ->
            ConsentState.instance.vendorList?.featuresList?.find { it.id == id }?.let {
                featureItems.add(SwitchCategory(
                    it.id,
                    it.getTranslated(ConsentState.instance.language).name ?: "",
                    Feature.Icons.getIconById(it.id),
                    false,
                    false,
                    99)
                )
            }
        }


        vendor?.specialFeatures?.forEach { id ->
            ConsentState.instance.vendorList?.specialFeaturesList?.find { it.id == id }?.let {
                featureItems.add(SwitchCategory(
                    it.id,
                    it.getTranslated(ConsentState.instance.language).name ?: "",
                    SpecialFeature.Icons.getIconById(it.id),
                    ConsentState.instance.allowedSpecialFeatures.contains(it.id),
                    true,
                    100)
                )
            }
        }
        refreshFeaturesList()
    }

    /**
     * Only the third header is hidden when the list is empty; no switch depends on features.
     */
    private fun refreshFeaturesList() {
        val visibility = if (featureItems.isNotEmpty()) View.VISIBLE else View.GONE
        view?.findViewById<View?>(R.id.pmVdThirdExpandableTitle)?.visibility = visibility
        featuresAdapter?.setCategories(featureItems)
    }
    // ─── Helpers ──────────────────────────────────────────────────────────────
    private class ConsentSwitchListener(
        context: Context,
        private val fragment: VendorDetailsFragment
    ) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Reads selectedId at toggle time, so the listener always acts on the item currently
            // shown.
            val selId = fragment.selectedId
            // Until showVendorDetails has set a selected id, every consent toggle returns here
            // without changing any state.
            if (selId == -1) return

            // Publisher: stores transparencyConsent, notifies the parent only when checked, and
            // reloads the publisher lists in both directions.
            if (selId == -5) {
                ConsentState.instance.transparencyConsent = isChecked
                if (isChecked) fragment.updateParentScreen(selId)
                fragment.loadCategories()
            } else {
                // Vendor: checking adds the id once to the list keyed by lastRequestCode, notifies
                // the parent and reloads purposes and features; if the id is already present
                // nothing happens. Unchecking removes the id and reloads nothing.
                if (isChecked) {
                    if (!ConsentListStore.getList(fragment.lastRequestCode).contains(selId)) {
                        ConsentListStore.getList(fragment.lastRequestCode).add(selId)
                        fragment.updateParentScreen(selId)
                        fragment.loadVendorPurposes(selId)
                        fragment.loadVendorFeatures(selId)
                    }
                } else {
                    if (ConsentListStore.getList(fragment.lastRequestCode).contains(selId)) {
                        ConsentListStore.getList(fragment.lastRequestCode).remove(selId)
                    }
                }
            }
        }
    }
    /**
     * Same shape as ConsentSwitchListener, but for legitimate interest; it writes
     * allowedVendorLegInts and allowedLegIntPurposes in ConsentState.
     */
    private class LegIntSwitchListener(
        context: Context,
        private val fragment: VendorDetailsFragment
    ) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Publisher: stores publisherTransparencyFlag. When checked it marks every publisher
            // legitimate-interest purpose as allowed, then reloads the publisher lists.
            if (fragment.selectedId == -5) {
                ConsentState.instance.publisherTransparencyFlag = isChecked
                if (isChecked) fragment.addLegIntPurposes(-5)
                fragment.loadCategories()
            } else {
                // Vendor: the first check adds the vendor, marks its legitimate-interest purposes
                // as allowed and reloads that list. Unchecking only removes the vendor and leaves
                // allowedLegIntPurposes unchanged.
                if (isChecked) {
                    if (!ConsentState.instance.allowedVendorLegInts.contains(fragment.selectedId)) {
                        ConsentState.instance.allowedVendorLegInts.add(fragment.selectedId)
                        fragment.addLegIntPurposes(fragment.selectedId)
                        fragment.loadVendorLegIntPurposes(fragment.selectedId)
                    }
                } else {
                    if (ConsentState.instance.allowedVendorLegInts.contains(fragment.selectedId)) {
                        ConsentState.instance.allowedVendorLegInts.remove(fragment.selectedId)
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the host activity is a ParentHomeScreen. The same id goes to both
     * callbacks, so for the publisher both receive -5.
     */
    private fun updateParentScreen(selectedId: Int) {
        (activity as? ParentHomeScreen)?.onPurposeIdChanged(selectedId)
        (activity as? ParentHomeScreen)?.onVendorIdChanged(selectedId)
    }

    /**
     * Adds to allowedLegIntPurposes each legitimate-interest id that also exists in purposesList.
     * The ids come from the publisher configuration for -5 and from the vendor's entry otherwise.
     * Nothing is removed here, and an unknown vendor id adds nothing.
     */
    private fun addLegIntPurposes(selId: Int) {
        if (selId == -5) {
            val config = ConsentState.instance.publisherConfiguration
            config?.legIntPurposes?.forEach { id ->
                val purpose = ConsentState.instance.vendorList?.purposesList?.find { it.id == id }
                if (purpose != null) ConsentState.instance.allowedLegIntPurposes.add(purpose.id)
            }
        } else {
            val vendor = ConsentState.instance.vendorList?.vendorsList?.find { it.id == selId }
            vendor?.legIntPurposes?.forEach { id ->
                val purpose = ConsentState.instance.vendorList?.purposesList?.find { it.id == id }
                if (purpose != null) ConsentState.instance.allowedLegIntPurposes.add(purpose.id)
            }
        }
    }
}
