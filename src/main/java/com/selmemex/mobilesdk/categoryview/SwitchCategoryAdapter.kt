/*
 * Lists SwitchCategory rows, each with a name, an optional switch and a status label, and sends
 * row, switch and label taps to a SwitchCategoryListener. setCategories replaces the list and
 * rebinds every row. For each row, onBindViewHolder chooses between a live switch and an on, off
 * or always-on label, using showSwitches and the category's flags, and resets text, visibility,
 * listeners, fonts and icon tints so recycled views carry nothing over. Colours and localized
 * labels come from the shared ConsentState instance. The switch shows isTurned only at bind time,
 * and a tap merely reports onSwitchToggled.
 */
package com.selmemex.mobilesdk.categoryview

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.SwitchCategory
import com.selmemex.mobilesdk.viewextensions.addRippleEffect
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.isDarkMode
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetSwitchColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconRes

/**
 * showSwitches picks between live switches and text-only status labels; listener is internal so
 * the click listener classes in this package can reach it.
 */
class SwitchCategoryAdapter(
    private val context: Context,
    internal val listener: SwitchCategoryListener,
    private val titleFontName: String?,
    private val showSwitches: Boolean = false,
    private val boldFontName: String,
    private val regularFontName: String
) : RecyclerView.Adapter<SwitchCategoryAdapter.SwitchViewHolder>() {

    private var categories: List<SwitchCategory>? = emptyList()

    /**
     * Names of required rows are passed through R.string.asterisk. Type 101 counts only when it is
     * not custom. Type 97 with id 5 counts but id 24 does not, and type 99 counts only up to id
     * 11.
     */
    private fun isRequiredCategory(item: SwitchCategory): Boolean {
        return (item.type == 101 && !item.isCustom)
                || (item.type == 96 && item.id < 24)
                || (item.type == 97 && item.id < 24)
                || (item.type == 98 && item.id < 24)
                || (item.type == 99 && item.id < 12)
                || (item.type == 100 && item.id < 12)
    }

    override fun onBindViewHolder(holder: SwitchViewHolder, position: Int) {
        val item = categories?.get(position)
        item?.let { it ->
            holder.nameView.text = if (isRequiredCategory(it))
                context.getString(R.string.asterisk, it.name) else it.name
            // With switches shown, a row either has a live switch or, lacking one, an empty label
            // that reads alwaysOn only when the row is locked.
            if (showSwitches) {
                if (it.showSwitch) {
                    holder.switchView.visibility = View.VISIBLE
                    holder.switchTextView.text = ""
                    holder.switchView.isChecked = it.isTurned
                    // The switch never receives move events, because ScrollTouchListener consumes
                    // them.
                    holder.switchView.setOnTouchListener(ScrollTouchListener)
                    holder.switchView.safeSetSwitchColor(context.isDarkMode(), context)

                } else {
                    holder.switchView.visibility = View.GONE
                    holder.switchTextView.text = ""
                    if (it.isLocked) {
                        holder.switchTextView.text = ConsentState.instance.langLocalization?.alwaysOn
                    }
                }

            } else {
                // In this mode types 99 and 97 show no label. Otherwise a locked row shows
                // alwaysOn, a row with a switch shows on or off according to isTurned, and any
                // other row shows alwaysOn; for example, unlocked, showSwitch true and isTurned
                // false give off.
                if (it.type == 99 || it.type == 97) {
                    holder.switchTextView.text = ""
                } else {
                    holder.switchTextView.text = if (it.isLocked)
                        ConsentState.instance.langLocalization?.alwaysOn else
                        if (it.showSwitch) if (it.isTurned)
                            ConsentState.instance.langLocalization?.on else
                            ConsentState.instance.langLocalization?.off else
                            ConsentState.instance.langLocalization?.alwaysOn
                }

                // The switch is always hidden in this mode, and the label becomes the tap target,
                // reporting onItemClicked just as a row tap does.
                holder.switchView.visibility = View.GONE
                holder.switchTextView.setOnClickListener(
                    SwitchTextClickListener(
                        it,
                        this,
                        holder,
                        position
                    )
                )
            }

            holder.nameView.safeSetTextColor(titleFontName)
            holder.layoutView.addRippleEffect(titleFontName)

            // For type 96 with id 1, once LRPrivacyManager reports ready, both label and switch
            // are hidden, overriding the choices above; when it is not ready, those choices stand.
            if (it.id == 1 && it.type == 96) {
                if (LRPrivacyManager.isReady()) {
                    holder.switchTextView.text = ""
                    holder.switchView.visibility = View.GONE
                }
            }

            holder.nameView.setStartAndEndIconRes(it.iconResource, 0)

            // Index 0 of compoundDrawables is the left icon, tinted only when the shared paragraph
            // colour is non-blank.
            if (holder.nameView.compoundDrawables.isNotEmpty() && holder.nameView.compoundDrawables[0] != null) {
                if (!ConsentState.instance.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                    DrawableCompat.setTint(
                        DrawableCompat.wrap((holder.nameView.compoundDrawables)[0]!!),
                        Color.parseColor(ConsentState.instance.uiConfig?.paragraphFontColor)
                    )
                }
            }

            // Rebuilt on each bind so the listeners capture this row's category and position; a
            // row tap goes to onItemClicked and a switch tap to onSwitchToggled.
            holder.layoutView.setOnClickListener(
                NameClickListener(
                    it,
                    this,
                    holder,
                    position
                )
            )
            holder.switchView.setOnClickListener(
                SwitchClickListener(
                    it,
                    this,
                    holder,
                    position
                )
            )

            holder.nameView.applyCustomFont(boldFontName)
            holder.switchTextView.applyCustomFont(regularFontName)
            holder.switchTextView.safeSetTextColor(ConsentState.instance.uiConfig?.paragraphFontColor)
            // The label always carries a right arrow, at index 2 below, tinted with the paragraph
            // colour under the same non-blank rule.
            holder.switchTextView.setStartAndEndIconRes(
                0,
                R.drawable.lr_privacy_manager_ic_arrow_right
            )
            if (holder.switchTextView.compoundDrawables.isNotEmpty() && holder.switchTextView.compoundDrawables[2] != null) {
                if (!ConsentState.instance.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                    DrawableCompat.setTint(
                        DrawableCompat.wrap((holder.switchTextView.compoundDrawables)[2]!!),
                        Color.parseColor(ConsentState.instance.uiConfig?.paragraphFontColor)
                    )
                }
            }
        }
    }

    /**
     * Replaces the list wholesale; notifyDataSetChanged rebinds every row so the captured
     * positions match the new list.
     */
    fun setCategories(categories: List<SwitchCategory>) {
        this.categories = categories
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchViewHolder {
        return SwitchViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.lr_privacy_manager_switch_group_parent, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return categories?.size ?: 0
    }

    class SwitchViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = itemView.findViewById(R.id.tvGroupName)
        val switchTextView: TextView = itemView.findViewById(R.id.tvGroupSwitch)
        val switchView: SwitchCompat = itemView.findViewById(R.id.swGroup)
        val layoutView: ConstraintLayout = itemView.findViewById(R.id.layoutParentGroup)
    }


    /**
     * n is the adapter position captured at bind time, while type and id come from the
     * SwitchCategory.
     */
    interface SwitchCategoryListener {
        fun onItemClicked(n: Int, type: Int, id: Int)
        fun onSwitchToggled(n: Int, type: Int, id: Int)
    }
}
