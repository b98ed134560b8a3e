/*
 * Shows a list of ConsentNotice rows, each a single TextView holding the notice title with the
 * notice's own icon at the start and an arrow at the end, and reports taps to a
 * ChildTopicListener. setNotices replaces the whole list and redraws every row. onBindViewHolder
 * then restyles each recycled view from scratch: text colour, font, icons, and finally the icon
 * tint taken from the shared ConsentState UI config. The listener receives values stored on the
 * notice itself, not the row index.
 */
package com.selmemex.mobilesdk.categoryview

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
import com.selmemex.mobilesdk.model.ConsentNotice
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconRes

class ChildTopicAdapter(
    private val paragraphFontColor: String?,
    private val listener: ChildTopicListener,
    private val boldFontName: String
) : RecyclerView.Adapter<ChildTopicAdapter.ChildViewHolder2>() {

    /**
     * Starts empty, so getItemCount reports 0 until setNotices is called; a null list also gives
     * 0.
     */
    private var notices: List<ConsentNotice>? = ArrayList()

    override fun onBindViewHolder(holder: ChildViewHolder2, position: Int) {
        val notice = notices?.get(position)
        // LinkMovementMethod lets links inside the title text respond to taps.
        holder.nameView.movementMethod = LinkMovementMethod.getInstance()
        holder.nameView.safeSetTextColor(paragraphFontColor)
        holder.nameView.text = notice?.title
        holder.nameView.applyCustomFont(boldFontName)
        notice?.let {
            holder.nameView.setStartAndEndIconRes(
                    it.iconResource,
                    R.drawable.lr_privacy_manager_ic_arrow_right
            )
        }

        // compoundDrawables is ordered left, top, right, bottom, so index 0 is the notice icon. It
        // is tinted only when the shared paragraph colour is non-blank, and a non-blank value that
        // Color.parseColor cannot read throws.
        if (holder.nameView.compoundDrawables.isNotEmpty() && holder.nameView.compoundDrawables[0] != null) {
            if (!ConsentState.instance.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                DrawableCompat.setTint(
                        DrawableCompat.wrap((holder.nameView.compoundDrawables)[0]!!),
                        Color.parseColor(ConsentState.instance.uiConfig?.paragraphFontColor)
                )
            }
        }

        // Index 2 is the arrow drawable, tinted with the same colour under the same rule.
        if (holder.nameView.compoundDrawables.isNotEmpty() && holder.nameView.compoundDrawables[2] != null) {
            if (!ConsentState.instance.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                DrawableCompat.setTint(
                        DrawableCompat.wrap((holder.nameView.compoundDrawables)[2]!!),
                        Color.parseColor(ConsentState.instance.uiConfig?.paragraphFontColor)
                )
            }
        }

        // Set on every bind so a recycled view never reports a previous notice; with a null notice
        // the tap does nothing.
        holder.nameView.setOnClickListener {
            notice?.let { item ->
                listener.onChildItemClicked(
                        item.position,
                        item.listOf,
                        item.id
                )
            }
        }
    }

    /**
     * Replaces rather than merges, and notifyDataSetChanged rebinds all visible rows because no
     * per-item change is computed.
     */
    fun setNotices(notices: List<ConsentNotice>) {
        this.notices = notices
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder2 {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.lr_privacy_manager_item_group_child_topics, parent, false)
        return ChildViewHolder2(itemView)
    }

    override fun getItemCount(): Int {
        return notices?.size ?: 0
    }

    class ChildViewHolder2(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = itemView.findViewById(R.id.tvGroupName)
    }

    interface ChildTopicListener {
        fun onChildItemClicked(position: Int, type: Int, id: Int)
    }

}
