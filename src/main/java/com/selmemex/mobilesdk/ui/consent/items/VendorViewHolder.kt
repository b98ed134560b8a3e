/*
 * Caches the name label, status label and clickable parent layout of a vendor row. It looks up the
 * same view ids as SwitchGroupViewHolder but does not look up the switch.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

class VendorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameTextView: TextView = itemView.findViewById(R.id.tvGroupName)
    val statusTextView: TextView = itemView.findViewById(R.id.tvGroupSwitch)
    val parentLayout: LinearLayout = itemView.findViewById(R.id.parentSwitch)
}
