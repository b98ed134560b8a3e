/*
 * Binds the header row of a consent list. The plain-text title uses the tab title color, and the
 * description is rendered from HTML by HtmlFormatter.toSpanned and uses the paragraph color.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.text.method.LinkMovementMethod
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.util.HtmlFormatter
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

object TitleBinder {

    fun bindTitleDescription(
        title: String?,
        description: String?,
        holder: TitleViewHolder,
        regularFont: String?,
        config: UiConfig?,
    ) {
        holder.descriptionTextView.text = HtmlFormatter.toSpanned(description)
        // LinkMovementMethod lets link spans in the formatted description respond to taps. Without
        // it, the links render but cannot be clicked.
        holder.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()

        holder.titleTextView.text = title
        holder.titleTextView.safeSetTextColor(config?.tabTitleFontColor)
        holder.titleTextView.applyCustomFont(regularFont)

        holder.descriptionTextView.safeSetTextColor(config?.paragraphFontColor)
        holder.descriptionTextView.applyCustomFont(regularFont)
    }
}
