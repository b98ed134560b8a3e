/*
 * Holds the title and description views of a consent list header. They are looked up once for
 * TitleBinder to fill.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleTextView: TextView = itemView.findViewById(R.id.pmTitleTv)
    val descriptionTextView: TextView = itemView.findViewById(R.id.pmTitleDescTv)
}
