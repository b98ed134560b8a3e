/*
 * Binds the header row of the consent list: a link that gives or revokes consent to all vendors, a
 * publisher entry with a switch, and a third-party vendors label. Texts, visibility and listeners
 * come from ConsentState's localization, and colours come from its UI config. Each block is
 * skipped when its source is null, while fonts are always applied. Taps are forwarded to
 * PublisherItemListener rather than handled here.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.viewextensions.addRippleEffect
import com.selmemex.mobilesdk.viewextensions.addTextColorSelector
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.isDarkMode
import com.selmemex.mobilesdk.viewextensions.safeSetSwitchColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconRes
import com.selmemex.mobilesdk.viewextensions.underLineText

@SuppressLint
fun bindConsentAll(
    holder: ConsentAllHolder,
    publisherListener: PublisherItemListener,
    vendorAdapterItem: VendorAdapterItem,
    ctx: Context,
    position: Int,
    regularFontName: String
) {
    // With no localization, no listeners are attached and visibility stays as the layout or a
    // previous bind left it.
    ConsentState.instance.langLocalization?.let { localization ->

        val isPublisher = vendorAdapterItem.isCustom ?: false

        // Elvis binds tighter than >, so this is (size ?: -1) > 0: a missing list gives -1 and an
        // empty one gives 0, both false, while three vendors give true.
        val thirdPartyVendors =
            ConsentState.instance.vendorList?.vendorsList?.size ?: -1 > 0

        //Set texts gone if not publisher
        val isPublisherState = if (isPublisher) View.VISIBLE else View.GONE
        val thirdPartyState =
            if (thirdPartyVendors) View.VISIBLE else View.GONE

        holder.groupNameText.visibility = isPublisherState
        holder.groupSwitchText.visibility = isPublisherState
        holder.thirdPartyText.visibility = thirdPartyState
        holder.groupSwitch.visibility = isPublisherState
        // Show consent all or revoke
        // and respond to click
        var active = ConsentState.instance.areVendorsAllowed()

        holder.consentAllText.underLineText(
            if (active)
                localization.revokeConsentToAll
            else localization.giveConsentToAll
        )

        // active lives in this closure, so each tap flips it, swaps the link text and reports the
        // new value; it is read again from ConsentState only on the next bind.
        holder.consentAllText.setOnClickListener {
            active = !active
            holder.consentAllText.underLineText(
                if (active)
                    localization.revokeConsentToAll
                else localization.giveConsentToAll
            )
            publisherListener.onConsentAllChanged(active)
        }
        holder.groupSwitchText.text = ""

        holder.groupSwitch.setOnClickListener {
            publisherListener.onSwitchClicked()
        }

        // The touch listener below returns true only for ACTION_MOVE, so drags are consumed while
        // taps still reach the switch and its click listener.
        holder.groupSwitch.visibility = isPublisherState
        // Consume move events on the switch
        holder.groupSwitch.setOnTouchListener { _, event ->
            event != null && event.actionMasked == MotionEvent.ACTION_MOVE
        }
        //Set active state
        holder.groupSwitch.isChecked = vendorAdapterItem.isTurned ?: false
        holder.groupSwitch.safeSetSwitchColor(ctx.isDarkMode(), ctx)
        //Publisher name
        holder.groupNameText.text =
            ConsentState.instance.configuration?.consentDataConfig?.publisher?.name

        holder.publisherLayout.setOnClickListener {
            publisherListener.onPublisherClicked(position)
        }

        //Third party vendors
        holder.thirdPartyText.text = localization.thirdPartyVendors
    }

    // Styling does not depend on localization and runs even when the block above was skipped.
    ConsentState.instance.uiConfig?.let { uiConfig ->
        holder.consentAllText.addTextColorSelector(uiConfig.accentFontColor)
        holder.groupNameText.safeSetTextColor(uiConfig.paragraphFontColor)
        holder.publisherLayout.addRippleEffect(uiConfig.paragraphFontColor)

        holder.groupNameText.setStartAndEndIconRes(0, 0)
        holder.thirdPartyText.safeSetTextColor(uiConfig.tabTitleFontColor)
    }

    holder.consentAllText.applyCustomFont(regularFontName)
    holder.groupNameText.applyCustomFont(regularFontName)
    holder.groupSwitchText.applyCustomFont(regularFontName)
    holder.thirdPartyText.applyCustomFont(regularFontName)
}
