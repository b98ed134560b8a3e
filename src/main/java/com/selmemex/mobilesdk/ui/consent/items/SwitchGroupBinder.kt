/*
 * Binds one vendor row that carries a toggle switch. Text and ripple colors come from the shared
 * ConsentState.instance.uiConfig rather than from a passed-in config. A tap on the row reports the
 * vendor id and position through onVendorClicked, while a tap on the switch reports only the
 * position through onSwitchClicked. A touch listener swallows drag gestures on the switch.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.viewextensions.addRippleEffect
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.isDarkMode
import com.selmemex.mobilesdk.viewextensions.safeSetSwitchColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

internal object SwitchGroupBinder {

    @SuppressLint
    fun bindVendorGroup(
        holder: SwitchGroupViewHolder,
        switchListener: SwitchListener,
        vendor: VendorAdapterItem,
        position: Int,
        ctx: Context,
        regularFontName: String
    ) {

        // Custom vendors show their name unchanged. Other vendors, including those with a null
        // isCustom, have the name formatted through the asterisk string resource.
        holder.groupNameTextView.text =
            if (vendor.isCustom == true) vendor.name else ctx.getString(R.string.asterisk, vendor.name)

        holder.parentSwitchLayout.addRippleEffect(
            ConsentState.instance.uiConfig?.paragraphFontColor
        )

        // Only a vendor whose claimsConsent is exactly true gets a switch. False or null hides it.
        holder.groupSwitch.visibility = if (vendor.claimsConsent == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        holder.groupSwitchTextView.text = ""
        // A null isTurned binds as unchecked.
        holder.groupSwitch.isChecked = vendor.isTurned == true
        holder.groupSwitch.setOnTouchListener(MoveTouchListener)
        holder.groupSwitch.safeSetSwitchColor(ctx.isDarkMode(), ctx)
        holder.groupNameTextView.safeSetTextColor(
            ConsentState.instance.uiConfig?.paragraphFontColor
        )
        holder.parentSwitchLayout.setOnClickListener {
            // A null vendor id is passed as 9999.
            switchListener.onVendorClicked(vendor.id ?: 9999, position)
        }

        holder.groupSwitch.setOnClickListener {
            switchListener.onSwitchClicked(position)
        }

        holder.groupNameTextView.applyCustomFont(regularFontName)
        holder.groupSwitchTextView.applyCustomFont(regularFontName)

    }

    /**
     * Returning true for ACTION_MOVE consumes drag events, so the thumb cannot be slid. Every
     * other action, and a null event, returns false and reaches the switch's own handling. A tap
     * therefore still toggles the switch and fires its click listener.
     */
    private object MoveTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                return event.actionMasked == MotionEvent.ACTION_MOVE
            }
            return false
        }
    }
}
