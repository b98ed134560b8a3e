/*
 * Fills the purpose explanation line from the localized IAB explanation, colours it and sets its
 * font, and in popup mode strips its layout constraints and margins.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

fun bindExplanation(
    holder: PurposeExplanationHolder,
    context: Context,
    regularFontName: String?,
    uiConfig: UiConfig?,
    isPopup: Boolean
) {
    ConsentState.instance.langLocalization?.let {
        // Formats the explanation into the star_at_start string resource; a null explanation
        // becomes an empty argument, and with no localization the text is left unchanged.
        holder.purposeExplanationText.text = context.getString(
            R.string.star_at_start,
            it.iabExplanation ?: ""
        )
    }

    holder.purposeExplanationText.safeSetTextColor(uiConfig?.paragraphFontColor)
    holder.purposeExplanationText.applyCustomFont(regularFontName)

    if (isPopup) {
        // New LayoutParams carry no constraints, so any set in the layout XML are dropped along
        // with the margins.
        val purposeExplanationParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        purposeExplanationParams.setMargins(0, 0, 0, 0)
        holder.purposeExplanationText.layoutParams = purposeExplanationParams
    }
}
