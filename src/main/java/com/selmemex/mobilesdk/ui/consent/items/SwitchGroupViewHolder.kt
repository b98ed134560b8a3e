/*
 * Caches the views of a vendor switch row: the name label, a second label beside the switch, the
 * switch itself and the clickable parent layout. Each lookup runs once per holder, and
 * SwitchGroupBinder fills the views on every bind.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

internal class SwitchGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val groupNameTextView: TextView = itemView.findViewById(R.id.tvGroupName)
    val groupSwitchTextView: TextView = itemView.findViewById(R.id.tvGroupSwitch)
    val groupSwitch: SwitchCompat = itemView.findViewById(R.id.swGroup)
    val parentSwitchLayout: LinearLayout = itemView.findViewById(R.id.parentSwitch)
}
