/*
 * Binds a vendor row that has no switch: the name, a status label and a click that opens the
 * vendor. Colors and the on and off labels are read from the shared ConsentState.instance each
 * time a row is bound. The caller decides isOn and categoryType, and this binder only maps them to
 * text and styling.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.annotation.SuppressLint
import android.graphics.Color
import androidx.core.graphics.drawable.DrawableCompat
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.viewextensions.addRippleEffect
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

internal object VendorBinder {
    @SuppressLint
    fun bindVendorItem(
        holder: VendorViewHolder,
        listener: VendorListener,
        vendor: VendorAdapterItem,
        position: Int,
        regularFont: String?,
        isOn: Boolean,
        categoryType: Int?
    ) {
        // Custom vendors keep their plain name. Other vendors, including those with a null
        // isCustom, are formatted through the asterisk string resource using the parent layout's
        // context.
        holder.nameTextView.text = if (vendor.isCustom == true) {
            vendor.name
        } else {
            holder.parentLayout.context.getString(R.string.asterisk, vendor.name)
        }

        holder.nameTextView.safeSetTextColor(
            ConsentState.instance.uiConfig?.paragraphFontColor
        )
        holder.nameTextView.applyCustomFont(regularFont)

        holder.parentLayout.addRippleEffect(
            ConsentState.instance.uiConfig?.paragraphFontColor
        )

        holder.parentLayout.setOnClickListener {
            // A null vendor id is reported as 9999, together with the row position.
            listener.onVendorClicked(vendor.id ?: 9999, position)
        }

        // Category types 97 and 99 leave the status text empty. Any other type, null included, shows
        // the localized on or off label chosen by isOn.
        holder.statusTextView.text = when (categoryType) {
            97, 99 -> ""
            else -> {
                if (isOn) ConsentState.instance.langLocalization?.on
                else ConsentState.instance.langLocalization?.off
            }
        }
        holder.statusTextView.safeSetTextColor(
            ConsentState.instance.uiConfig?.paragraphFontColor
        )
        holder.statusTextView.applyCustomFont(regularFont)


        // Index 2 of compoundDrawables is the right slot. Its drawable is tinted with the
        // paragraph color only when that color is non-blank, so parseColor never receives null or
        // blank text.
        if (holder.statusTextView.compoundDrawables.isNotEmpty()) {
            holder.statusTextView.compoundDrawables[2]?.let { drawable ->
                if (!ConsentState.instance.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                    DrawableCompat.wrap(drawable).apply {
                        DrawableCompat.setTint(
                            this,
                            Color.parseColor(ConsentState.instance.uiConfig?.paragraphFontColor)
                        )
                    }
                }
            }
        }
    }
}
