/*
 * Caches the views of a purpose detail row: a title, a divider and a description, then a legal
 * section, and two switches with their labels, one for consent and one for legitimate interest.
 * Each view is found by id once, when the holder is created, so binding code can set text,
 * visibility and checked state directly.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

class PurposeDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var titleText: TextView = itemView.findViewById(R.id.pmPdTitleTv)
    var divider: View = itemView.findViewById(R.id.dividerView)
    var descriptionText: TextView = itemView.findViewById(R.id.pmPdDescTv)
    var legalPurposeText: TextView = itemView.findViewById(R.id.pmPdPurposeLegalTv)
    var legalDescriptionText: TextView = itemView.findViewById(R.id.lpmPdLegalDescTv)
    var consentPurposeText: TextView = itemView.findViewById(R.id.pmPdPurposeConsentTv)
    var consentSwitch: SwitchCompat = itemView.findViewById(R.id.pmPdPurposeConsentSwitch)
    var legitimateInterestText: TextView = itemView.findViewById(R.id.pmPdLegitimateInterestTv)
    var legitimateInterestOnText: TextView = itemView.findViewById(R.id.pmPdLegitimateInterestOnTv)
    var legitimateInterestSwitch: SwitchCompat = itemView.findViewById(R.id.pmPdLegitimateInterestSwitch)
}
