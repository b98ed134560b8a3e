/*
 * Caches the single name text view of a vendor-name row, which bindVendorName fills and styles.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

class GroupNameHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var groupNameText : TextView = itemView.findViewById(R.id.tvGroupName)
}
