/*
 * Caches the consent-all row's views, each found by id once when the holder is created, so
 * bindConsentAll can fill them without searching the view tree again.
 */
package com.selmemex.mobilesdk.ui.consent.items

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

class ConsentAllHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var consentAllText: TextView = itemView.findViewById(R.id.pmVlConsentAllTv)
    var groupNameText : TextView = itemView.findViewById(R.id.tvGroupName)
    var groupSwitchText: TextView = itemView.findViewById(R.id.tvGroupSwitch)
    var thirdPartyText: TextView = itemView.findViewById(R.id.pmVlThirdPartyTv)
    var groupSwitch: SwitchCompat = itemView.findViewById(R.id.swGroup)

    /**
     * The publisher entry's container; bindConsentAll gives it a ripple and the publisher click
     * with the row position.
     */
    var publisherLayout: LinearLayout = itemView.findViewById(R.id.pmVlPublisherLayout)
}
