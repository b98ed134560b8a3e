/*
 * Caches the vendor row's name label, its on or off status label and the clickable parent layout,
 * which bindGroupSwitch fills and wires.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

class GroupSwitchHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var groupNameText : TextView = itemView.findViewById(R.id.tvGroupName)
    val statusTextView: TextView = itemView.findViewById(R.id.tvGroupSwitch)
    val parentSwitchLayout: LinearLayout = itemView.findViewById(R.id.parentSwitch)

}
