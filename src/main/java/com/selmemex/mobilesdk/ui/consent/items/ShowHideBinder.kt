/*
 * Binds an expandable section header. The title text is styled with the paragraph color and font,
 * and a click anywhere on the header layout passes the row's position to
 * ShowHideListener.onExpandClicked.
 */
package com.selmemex.mobilesdk.ui.consent.items

import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

internal object ShowHideBinder {
    fun bindExpandableTitle(
        holder: ShowHideViewHolder,
        regularFont: String?,
        listener: ShowHideListener,
        config: UiConfig?,
        name: String,
        position: Int
    ) {
        holder.titleTextView.safeSetTextColor(config?.paragraphFontColor)
        holder.titleTextView.text = name
        holder.titleTextView.applyCustomFont(regularFont)

        holder.expandableLayout.setOnClickListener {
            listener.onExpandClicked(position)
        }
    }
}
