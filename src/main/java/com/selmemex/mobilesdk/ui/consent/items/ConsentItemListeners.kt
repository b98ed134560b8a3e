package com.selmemex.mobilesdk.ui.consent.items

/** Publisher row of the vendor list (bindConsentAll). */
interface PublisherItemListener {
    fun onConsentAllChanged(active: Boolean)
    fun onSwitchClicked()
    fun onPublisherClicked(position: Int)
}

/** Vendor rows with a switch (SwitchGroupBinder). */
interface SwitchListener {
    fun onVendorClicked(vendorId: Int, position: Int)
    fun onSwitchClicked(position: Int)
}

/** Publisher row in a purpose's details (bindGroupSwitch). */
interface GroupSwitchListener {
    fun onVendorSwitch(vendorId: Int, position: Int)
}

/** Vendor rows in a purpose's details (VendorBinder). */
interface VendorListener {
    fun onVendorClicked(vendorId: Int, position: Int)
}

/** Show/hide header of a vendor section (ShowHideBinder); gets the header's id. */
interface ShowHideListener {
    fun onExpandClicked(position: Int)
}

/** The purpose detail row (PurposeSwitchBinder): back, consent and legitimate-interest switches. */
interface VendorSwitchListener {
    fun onBackClicked()
    fun onConsentChanged(checked: Boolean)
    fun onLegitimateInterestChanged(checked: Boolean)
}
