/*
 * Holds the views of an expandable section header. They are looked up once when the holder is
 * created, so ShowHideBinder can rebind them without repeating findViewById.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

internal class ShowHideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleTextView: TextView = itemView.findViewById(R.id.pmExpandTitle)
    val expandableLayout: ConstraintLayout =
        itemView.findViewById(R.id.pmPdFirstExpandableTitle)
}
