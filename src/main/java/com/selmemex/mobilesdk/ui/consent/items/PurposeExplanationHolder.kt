/*
 * Caches the one text view of the purpose explanation row, which bindExplanation fills and styles.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

class PurposeExplanationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var purposeExplanationText : TextView = itemView.findViewById(R.id.pmPurposeExplanationText)
}
