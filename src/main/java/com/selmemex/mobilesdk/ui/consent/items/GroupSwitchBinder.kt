/*
 * Binds a vendor row that shows the vendor name and an on or off status label, both coloured with
 * the UI config's paragraph colour. A tap anywhere on the row goes to GroupSwitchListener with the
 * vendor id and adapter position. The on or off state is not read here; the caller supplies it as
 * isActive.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.annotation.SuppressLint
import android.graphics.Color
import androidx.core.graphics.drawable.DrawableCompat
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.viewextensions.addRippleEffect
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

@SuppressLint
fun bindGroupSwitch(
    holder: GroupSwitchHolder,
    listener: GroupSwitchListener,
    vendor: VendorAdapterItem,
    position: Int,
    regularFontName: String?,
    isActive: Boolean
) {
    holder.groupNameText.text = vendor.name

    holder.groupNameText.safeSetTextColor(ConsentState.instance.uiConfig?.paragraphFontColor)
    holder.groupNameText.applyCustomFont(regularFontName)

    holder.parentSwitchLayout.addRippleEffect(
        ConsentState.instance.uiConfig?.paragraphFontColor
    )

    holder.parentSwitchLayout.setOnClickListener {
        listener.onVendorSwitch(vendor.id ?: 9999, position)
    }
    // Without localization the label is set to null and shows empty.
    holder.statusTextView.text = if (isActive) {
        ConsentState.instance.langLocalization?.on
    } else {
        ConsentState.instance.langLocalization?.off
    }

    holder.statusTextView.safeSetTextColor(ConsentState.instance.uiConfig?.paragraphFontColor)
    holder.statusTextView.applyCustomFont(regularFontName)

    // Index 2 is the right slot in compoundDrawables' left, top, right, bottom order, and tinting
    // runs only when a colour string is configured.
    if (holder.statusTextView.compoundDrawables.isNotEmpty() && holder.statusTextView.compoundDrawables[2] != null &&
        !ConsentState.instance.uiConfig?.paragraphFontColor.isNullOrBlank()
    ) {
        var drawableLeft = holder.statusTextView.compoundDrawables[2]
        drawableLeft = DrawableCompat.wrap(drawableLeft)
        DrawableCompat.setTint(
            drawableLeft,
            Color.parseColor(ConsentState.instance.uiConfig?.paragraphFontColor)
        )
    }
}
