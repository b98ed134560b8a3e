/*
 * Shows the vendor consent list and keeps each row's switch in step with the shared ConsentState.
 * onViewCreated builds the adapter and then fills vendorItems with a header, the publisher row,
 * one row per named vendor and a footer. The adapter gets this same list, so rows are changed in
 * place and redrawn by position. Switch callbacks and the public toggleVendor and applyBulkConsent
 * write to ConsentState's allowed sets, and several paths end by refreshing the consent-all label.
 * setupAdapter must run before loadVendorItems, because the RecyclerView is bound to whatever
 * adapter exists at that moment.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.categoryview.VendorListAdapter
import com.selmemex.mobilesdk.ui.consent.items.PublisherItemListener
import com.selmemex.mobilesdk.ui.consent.items.SwitchListener
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import com.selmemex.mobilesdk.util.VendorComparators
import com.selmemex.mobilesdk.viewextensions.underLineText
import kotlinx.android.synthetic.main.lr_privacy_manager_fragment_vendors_list.*

class VendorListFragment : BasePrivacyFragment(), PublisherItemListener, SwitchListener {
    // Stays null if setupAdapter returns early; every use is a safe call, so later changes still
    // update data but redraw nothing.
    private var adapter: VendorListAdapter? = null
    // loadVendorItems fixes the order: index 0 header, index 1 publisher, then vendors, then
    // footer. onSwitchClicked() depends on the publisher sitting at index 1.
    private var vendorItems : MutableList<VendorAdapterItem> = mutableListOf()

    override fun getLayoutId() = R.layout.lr_privacy_manager_fragment_vendors_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        loadVendorItems()
    }

    // Reads the switch state back from ConsentState instead of flipping it, so the row shows
    // whatever the state already holds.
    fun toggleVendor(vendorId: Int?) {
        val vendorAdapterItem = vendorItems.find { it.id == vendorId }
        // -5 is the id of the publisher item
        if(vendorAdapterItem?.id == -5){
            vendorAdapterItem.isTurned = ConsentState.transparencyConsent
        }else{
            vendorAdapterItem?.isTurned = ConsentState.allowedVendors.contains(vendorId)
        }
        val position =  vendorItems.indexOf(vendorAdapterItem)
        adapter?.notifyItemChanged(position)
        updateConsentAllText()
    }

    // Example: type 96 with id 3 adds every vendor whose purposes contain 3 to allowedVendors and
    // turns its row on. Type 103 only fills allowedVendorLegInts and changes no row. Any other
    // type changes no vendor.
    fun applyBulkConsent(id: Int?, type: Int?){
        val vendorList = ConsentState.vendorList
        // 96: purposes, 100: special features, 103: legitimate interest purposes
        when(type){
            96  -> vendorList?.vendorsList?.filter { it.purposes?.contains(id) == true }?.forEach {
                ConsentState.allowedVendors.add(it.id)
                turnVendorOn(it.id)
            }
            103 -> vendorList?.vendorsList?.filter { it.legIntPurposes?.contains(id) == true }?.forEach { ConsentState.allowedVendorLegInts.add(it.id) }
            100 -> vendorList?.vendorsList?.filter { it.specialFeatures?.contains(id) == true }?.forEach {
                ConsentState.allowedVendors.add(it.id)
                turnVendorOn(it.id)
            }
        }
        //Publisher specific
        if(type == 96 && ConsentState.isPurposeEnabled(id)) {
            ConsentState.transparencyConsent = true
            turnVendorOn(-5)
        }
        if(type == 103 && ConsentState.isLegIntPurposeEnabled(id)) {
            ConsentState.publisherTransparencyFlag = true
        }
        updateConsentAllText()
    }

    // Only ever sets a row on and never clears it; the caller updates ConsentState itself.
    private fun turnVendorOn(vendorId: Int?){
        val vendorAdapterItem = vendorItems.find { vendorId == it.id }
        vendorAdapterItem?.isTurned = true
        val position = vendorItems.indexOf(vendorAdapterItem)
        adapter?.notifyItemChanged(position)
    }

    private fun notifyParentScreen(id: Int) {
        (activity as? ParentHomeScreen)?.onPurposeIdChanged(id)
    }

    private fun setupAdapter(){
        // Without a context or uiConfig, no adapter is created.
        val ctx = context ?: return
        val uiConfig = ConsentState.uiConfig ?: return
        // A null or blank colour keeps the layout's own background. Color.parseColor throws on
        // text it cannot parse.
        uiConfig.backgroundColor.takeIf { !it.isNullOrBlank() }?.let {
            pmVlParentLayout.setBackgroundColor(Color.parseColor(it))
        }
        // Falls back to an empty font name when no custom font is configured.
        val customFont = ConsentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: ""
        adapter = VendorListAdapter(   context = ctx,
            items =  vendorItems,
            publisherListener = this,
            switchListener = this,
            regularFontName = customFont,
            uiConfig = ConsentState.uiConfig!!)
    }

    private fun loadVendorItems() {
        pmVlRecyclerView.also {
            // Keeps up to 20 off-screen row views cached before they are recycled.
            it.setItemViewCacheSize(20)
            it.setHasFixedSize(true)
            it.adapter = adapter
        }
        val localization = ConsentState.langLocalization
        vendorItems.clear()
        // Sorted by name here, then sorted again by VendorComparators before the rows are built.
        val vendors = ConsentState.vendorList?.vendorsList?.sortedWith(VendorNameComparator())?.toList()

        // item types: 1 header, 2 publisher, 3 vendor, 4 footer
        vendorItems.add(VendorAdapterItem(id = 9999, name = localization?.vendorsTabDescription, type = 1, isTurned = false, isCustom = false, claimsConsent = false))
        // When there is no publisher configuration, isCustom defaults to true.
        vendorItems.add(VendorAdapterItem(id = -5, name = "", isTurned = ConsentState.transparencyConsent, type = 2, isCustom = ConsentState.publisherConfiguration?.enabled ?: true, claimsConsent = ConsentState.hasPublisherPurposes()))
        // Vendors with a null name are dropped. A switch starts on when the vendor id is already
        // in allowedVendors.
        vendorItems.addAll(vendors?.sortedWith(VendorComparators)?.mapNotNull { v -> v.name?.let {
            VendorAdapterItem(id = v.id, name = it, isTurned = ConsentState.allowedVendors.contains(v.id), type = 3, isCustom = v.isCustom(), claimsConsent = ConsentState.vendorHasPurposes(v))
        } } ?: listOf())
        // The footer reuses the header's id 9999.
        vendorItems.add(VendorAdapterItem(id = 9999, name = "", isTurned = false, type = 4, isCustom = false, claimsConsent = false))
        adapter?.setItems(vendorItems)
        adapter?.notifyDataSetChanged()
    }

    override fun onVendorClicked(vendorId: Int, currentPosition: Int) {
        getScreenActionListener().onSecondLayerPageChanged(vendorId, currentPosition)
    }

    override fun onSwitchClicked(position: Int) {
        // The position indexes vendorItems directly, so it must come from the adapter built on
        // this list.
        val vendorAdapterItem = vendorItems[position]
        if(vendorAdapterItem.isTurned != null) {
            vendorAdapterItem.isTurned = !vendorAdapterItem.isTurned!!
            adapter?.notifyItemChanged(position)
            // Only publisher and vendor rows write allowedVendors; the publisher row goes in under
            // id -5. A null id is stored as 9999.
            if (vendorAdapterItem.type == 3 || vendorAdapterItem.type == 2){
                if (vendorAdapterItem.isTurned == true) {
                    // The parent screen is notified only when an id newly enters allowedVendors.
                    if(!ConsentState.allowedVendors.contains(vendorAdapterItem.id)) {
                        ConsentState.allowedVendors.add(vendorAdapterItem.id ?: 9999)
                        notifyParentScreen(vendorAdapterItem.id ?: 9999)
                    }
                }else {
                    if(ConsentState.allowedVendors.contains(vendorAdapterItem.id))
                        ConsentState.allowedVendors.remove(vendorAdapterItem.id)
                }
            }
            updateConsentAllText()
        }
    }

    // Handles the publisher-only switch by flipping index 1 and copying the result into
    // transparencyConsent. Unlike the positional overload, it leaves allowedVendors and the
    // consent-all label alone.
    override fun onSwitchClicked() {
        vendorItems[1].isTurned = !vendorItems[1].isTurned!!
        ConsentState.transparencyConsent = vendorItems[1].isTurned ?: false
        if (ConsentState.transparencyConsent) {
            notifyParentScreen(-5)
        }
        adapter?.setItems(vendorItems)
        adapter?.notifyItemChanged(1)
    }

    // Sets every row, header and footer included. The publisher row drives transparencyConsent
    // only when its configuration is explicitly enabled; otherwise it is handled like a vendor
    // with id -5.
    override fun onConsentAllChanged(turned: Boolean){
        vendorItems.forEach { v ->
            v.isTurned = turned
            if(v.type == 3 || v.type == 2){
                if (v.id == -5 && ConsentState.publisherConfiguration?.enabled == true) {
                    ConsentState.transparencyConsent = v.isTurned ?: false
                    if (ConsentState.transparencyConsent) {
                        notifyParentScreen(-5)
                    }
                } else {
                    if (turned) {
                        if(!ConsentState.allowedVendors.contains(v.id)) {
                            ConsentState.allowedVendors.add(v.id ?: 9999)
                            notifyParentScreen(v.id ?: 9999)
                        }
                    }else {
                        if(ConsentState.allowedVendors.contains(v.id))
                            ConsentState.allowedVendors.remove(v.id)
                    }
                }
            }
        }
        adapter?.setItems(vendorItems)
        adapter?.notifyDataSetChanged()
    }

    private fun updateConsentAllText(){
        // A true result shows the revoke text and false shows the give text; with no localization
        // the label is empty.
        val allTurned = ConsentState.areVendorsAllowed()
        val btnText = if (allTurned) ConsentState.langLocalization?.revokeConsentToAll ?: "" else ConsentState.langLocalization?.giveConsentToAll ?: ""
        val consentAllTv = pmVlConsentAllTv
        consentAllTv?.underLineText(btnText)
        // Redraws the whole list, because switch states may have changed along with the label.
        adapter?.notifyDataSetChanged()
    }

    override fun onPublisherClicked(purposeId: Int) {
        getScreenActionListener().onSecondLayerPageChanged(-5, purposeId)
    }

    // Compares vendors by name, and compareValues puts null names first. Each argument is cast to
    // Vendor, so any other type throws ClassCastException.
    class VendorNameComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            return compareValues((a as Vendor).name, (b as Vendor).name)
        }
    }
}
