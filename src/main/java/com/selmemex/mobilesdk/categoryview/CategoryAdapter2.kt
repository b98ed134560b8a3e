/*
 * Binds a list of categories to expandable rows. Each row shows the category name with a start
 * icon and an end arrow, an optional tip, and an HTML description that starts hidden and opens or
 * closes when the name is tapped. Text colors and fonts come from the constructor. The icon tints,
 * link color and tip color are read from ConsentState.uiConfig at bind time, so changes there show
 * on the next bind. Each category's first child item must be a Description.
 */
package com.selmemex.mobilesdk.categoryview

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.Category
import com.selmemex.mobilesdk.model.Description
import com.selmemex.mobilesdk.util.HtmlFormatter
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconRes

internal class CategoryAdapter2(
    private val context: Context,
    private var categories: List<Category>,
    private val titleColor: String?,
    private val descriptionColor: String?,
    private val regularFont: String,
    private val boldFont: String
) : RecyclerView.Adapter<CategoryAdapter2.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.lr_privacy_manager_item_stack_details, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]

        holder.nameView.safeSetTextColor(titleColor)
        holder.nameView.applyCustomFont(boldFont)
        holder.nameView.text = category.name
        // Stacks pass 0 instead of their iconResource for the start icon, while every row gets the
        // down arrow at the end.
        holder.nameView.setStartAndEndIconRes(
            if (category.isStack) 0 else category.iconResource,
            R.drawable.lr_privacy_manager_ic_arrow_down
        )

        // Tint the start icon and the end arrow with the configured colors.
        val compoundDrawables = holder.nameView.compoundDrawables
        if (compoundDrawables.isNotEmpty()) {
            // compoundDrawables is ordered left, top, right, bottom, so index 0 is the left icon
            // and index 2 the right arrow. Either may be null and is then skipped.
            val start = holder.nameView.compoundDrawables[0]
            val end = holder.nameView.compoundDrawables[2]
            start?.run {
                val wrapDrawable = DrawableCompat.wrap(this)
                // Here and below, Color.parseColor throws IllegalArgumentException on a string it
                // cannot parse, so a malformed color in uiConfig fails the bind. A missing
                // uiConfig or color falls back to the literal.
                DrawableCompat.setTint(
                    wrapDrawable,
                    Color.parseColor(ConsentState.uiConfig?.paragraphFontColor ?: "#ffffff")
                )
            }
            end?.run {
                val wrapDrawable = DrawableCompat.wrap(this)
                DrawableCompat.setTint(
                    wrapDrawable,
                    Color.parseColor(ConsentState.uiConfig?.accentFontColor ?: "#ff8b00")
                )
            }
        }

        // The cast throws if the first child item is not a Description, and an empty childItems
        // throws IndexOutOfBoundsException.
        val description = category.childItems[0] as Description
        holder.tipView.applyCustomFont(regularFont)
        if (!description.tip.isNullOrBlank()) {
            holder.tipView.visibility = View.VISIBLE
            holder.tipView.safeSetTextColor(ConsentState.uiConfig?.tabTitleFontColor)
            holder.tipView.text = ConsentState.langLocalization?.tip + '\n' + description.tip
        } else {
            holder.tipView.visibility = View.GONE
        }

        holder.descriptionView.safeSetTextColor(descriptionColor)
        holder.descriptionView.applyCustomFont(regularFont)
        holder.descriptionView.setLinkTextColor(
            Color.parseColor(
                ConsentState.uiConfig?.accentFontColor ?: "#ff8b00"
            )
        )
        // LinkMovementMethod lets taps on links in the spanned HTML reach their URL spans. The
        // link color uses the same accent fallback as the arrow.
        holder.descriptionView.movementMethod = LinkMovementMethod.getInstance()
        holder.descriptionView.text = HtmlFormatter.toSpanned(description.text)
        // Reset to hidden on every bind, so a recycled holder never shows another row's open
        // state, and a row scrolled off and back always returns closed.
        holder.descriptionView.visibility = View.GONE

        // Clicking the name toggles the description.
        holder.nameView.setOnClickListener {
            // The listener is replaced on each bind and works only on this holder's views, so it
            // needs no position.
            if (holder.descriptionView.visibility == View.VISIBLE) {
                holder.descriptionView.visibility = View.GONE
            } else {
                holder.descriptionView.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int = categories.size

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tvGroupName)
        val tipView: TextView = itemView.findViewById(R.id.pmTipTv)
        val descriptionView: TextView = itemView.findViewById(R.id.pmGroupDescTv)
    }
}
