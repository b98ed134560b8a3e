/*
 * Binds a vendor-name row: sets the vendor's name, colours it with the UI config's tab title
 * colour, and applies the regular font.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.annotation.SuppressLint
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

@SuppressLint
fun bindVendorName(
    holder: GroupNameHolder,
    vendor: VendorAdapterItem,
    regularFontName: String?
) {
    holder.groupNameText.text = vendor.name
    holder.groupNameText.safeSetTextColor(ConsentState.instance.uiConfig?.tabTitleFontColor)
    holder.groupNameText.applyCustomFont(regularFontName)
}
