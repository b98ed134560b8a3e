/*
 * Fills one purpose-detail row of a consent list from plain values passed in by the caller.
 * bindConsentItem styles each text with colors and fonts from UiConfig and makes the title act as
 * a back control. It sets up a collapsible legal description, then binds the consent and
 * legitimate-interest switches. Switch changes are reported through VendorSwitchListener. When a
 * switch is hidden, the private bindAlwaysOn helper shows the always-on label in its place, except
 * for categoryType 97. Before setting each shown switch's checked state, the method detaches that
 * switch's listener.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.isDarkMode
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetSwitchColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconByName
import com.selmemex.mobilesdk.viewextensions.toggleVisibility

internal object PurposeSwitchBinder {
    /** Highlights that this purpose is always granted (no toggle available). */
    private fun bindAlwaysOn(
        holder: PurposeDetailHolder,
        config: UiConfig?,
        localization: LangLocalization?,
        regularFont: String?
    ) {
        holder.legitimateInterestOnText.safeSetTextColor(config?.paragraphFontColor)
        holder.legitimateInterestOnText.applyCustomFont(regularFont)
        holder.legitimateInterestOnText.text = localization?.alwaysOn
        holder.legitimateInterestOnText.visibility = View.VISIBLE
    }

    /**
     * categoryType only controls the consent label and the always-on label. Each *Visible flag
     * decides whether a label and its switch appear, and each hide*Switch flag replaces that
     * switch with the always-on label.
     */
    fun bindConsentItem(
        categoryType: Int?,
        title: String?,
        description: String?,
        legalDescription: String?,
        holder: PurposeDetailHolder,
        context: Context,
        regularFont: String?,
        titleFont: String?,
        listener: VendorSwitchListener,
        localization: LangLocalization?,
        config: UiConfig?,
        consentVisible: Boolean,
        legIntVisible: Boolean,
        consentChecked: Boolean,
        legIntChecked: Boolean,
        hideConsentSwitch: Boolean,
        hideLegIntSwitch: Boolean
    ) {
        // Tapping the title reports back navigation through the listener. The title also shows the
        // left arrow icon set just below.
        holder.titleText.setOnClickListener {
            listener.onBackClicked()
        }
        holder.titleText.safeSetTextColor(config?.paragraphFontColor)
        holder.titleText.setStartAndEndIconByName("arrow_left", "no_icon")
        holder.titleText.text = title
        holder.titleText.applyCustomFont(titleFont)
        holder.divider.safeSetBackgroundColor(config?.accentFontColor)
        // compoundDrawables is ordered left, top, right, bottom, so index 0 is the left slot. Its
        // icon is tinted with the paragraph color only when that color is non-blank, so parseColor
        // never receives null or blank text.
        if (holder.titleText.compoundDrawables.isNotEmpty()) {
            holder.titleText.compoundDrawables[0]?.let { drawable ->
                if (!config?.paragraphFontColor.isNullOrBlank()) {
                    DrawableCompat.wrap(drawable).apply {
                        DrawableCompat.setTint(
                            this,
                            Color.parseColor(config?.paragraphFontColor)
                        )
                    }
                }
            }
        }
        holder.descriptionText.safeSetTextColor(config?.paragraphFontColor)
        holder.descriptionText.applyCustomFont(regularFont)
        holder.descriptionText.text = description

        // A null, empty or whitespace-only legal description hides both the "more info" label and
        // the description. Otherwise the label becomes a tap target that shows and hides the
        // description.
        if (legalDescription?.trim().isNullOrBlank()) {
            holder.legalPurposeText.visibility = View.GONE
            holder.legalDescriptionText.visibility = View.GONE
        } else {
            holder.legalPurposeText.safeSetTextColor(config?.paragraphFontColor)
            holder.legalPurposeText.text = localization?.moreInfo
            holder.legalPurposeText.applyCustomFont(regularFont)
            holder.legalPurposeText.visibility = View.VISIBLE
            holder.legalPurposeText.setStartAndEndIconByName(
                "no_icon",
                if (context.isDarkMode()) "arrow_down_white" else "arrow_down"
            )
            // Index 2 is the right slot, which holds the down arrow. It is tinted with the accent
            // color, not the paragraph color.
            if (holder.legalPurposeText.compoundDrawables.isNotEmpty()) {
                holder.legalPurposeText.compoundDrawables[2]?.let { drawable ->
                    if (!config?.accentFontColor.isNullOrBlank()) {
                        DrawableCompat.wrap(drawable).apply {
                            DrawableCompat.setTint(
                                this,
                                Color.parseColor(config?.accentFontColor)
                            )
                        }
                    }
                }
            }
            holder.legalPurposeText.setOnClickListener {
                holder.legalDescriptionText.toggleVisibility()
            }
            holder.legalDescriptionText.applyCustomFont(regularFont)
            holder.legalDescriptionText.text = legalDescription
            // This is set to GONE on every bind, so a recycled row starts collapsed even if the
            // previous item was expanded.
            holder.legalDescriptionText.visibility = View.GONE
            holder.legalDescriptionText.safeSetTextColor(config?.paragraphFontColor)
        }
        holder.consentPurposeText.safeSetTextColor(config?.paragraphFontColor)
        holder.consentPurposeText.text = localization?.consent
        holder.consentPurposeText.applyCustomFont(regularFont)
        // When categoryType is 97 the consent label stays hidden, even if consentVisible is true.
        holder.consentPurposeText.visibility =
            if (consentVisible && categoryType != 97) View.VISIBLE else View.GONE
        holder.legitimateInterestText.safeSetTextColor(config?.paragraphFontColor)
        holder.legitimateInterestText.text = localization?.legitimateInterest
        holder.legitimateInterestText.applyCustomFont(regularFont)
        holder.legitimateInterestText.visibility = if (legIntVisible) View.VISIBLE else View.GONE

        // The consent switch shows only when hideConsentSwitch is false and consentVisible is
        // true.
        if (!hideConsentSwitch) {
            holder.consentSwitch.visibility = View.VISIBLE
            holder.consentSwitch.visibility = if (consentVisible) View.VISIBLE else View.GONE
            // The old listener is detached before isChecked is assigned. Otherwise setting the
            // state of a recycled row would report a change through the previous item's listener.
            // The new listener is attached afterwards.
            holder.consentSwitch.setOnCheckedChangeListener(null)
            holder.consentSwitch.isChecked = consentChecked
            holder.consentSwitch.safeSetSwitchColor(context.isDarkMode(), context)
            holder.consentSwitch.setOnCheckedChangeListener { _, checked ->
                listener.onConsentChanged(checked)
            }
            // The always-on label is reset to hidden in both consent branches. It appears when
            // either switch is hidden and categoryType is not 97.
            holder.legitimateInterestOnText.visibility = View.GONE
        } else {
            // Example: with hideConsentSwitch true and categoryType 3, the switch is hidden and
            // the always-on label is shown. With categoryType 97, the label stays hidden.
            holder.consentSwitch.visibility = View.GONE
            holder.legitimateInterestOnText.visibility = View.GONE
            if (categoryType != 97) {
                bindAlwaysOn(holder, config, localization, regularFont)
            }
        }

        // This follows the same detach, set and reattach order as the consent switch. The
        // always-on label is not reset here, so if the consent branch already showed it, it stays
        // visible.
        if (!hideLegIntSwitch) {
            holder.legitimateInterestSwitch.setOnCheckedChangeListener(null)
            holder.legitimateInterestSwitch.isChecked = legIntChecked
            holder.legitimateInterestSwitch.visibility =
                if (!legIntVisible) View.GONE else View.VISIBLE
            holder.legitimateInterestSwitch.safeSetSwitchColor(
                context.isDarkMode(),
                context
            )
            holder.legitimateInterestSwitch.setOnCheckedChangeListener { _, checked ->
                listener.onLegitimateInterestChanged(checked)
            }
        } else {
            holder.legitimateInterestSwitch.visibility = View.GONE
            // Example: with hideConsentSwitch false, hideLegIntSwitch true and categoryType 5, the
            // consent branch first hides the always-on label, then this call shows it.
            if (categoryType != 97) {
                bindAlwaysOn(holder, config, localization, regularFont)
            }
        }
    }
}
