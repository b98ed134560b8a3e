/*
 * Shows the vendor list, where each VendorAdapterItem's type code picks a row: 1 title, 2
 * consent-all publisher row, 3 vendor switch group, 4 explanation. Item rows are drawn by shared
 * binders that also receive a listener and the row position. Title text comes from
 * ConsentState.langLocalization at bind time rather than from the constructor. setItems only swaps
 * the list, so the caller decides when to notify the adapter.
 */
package com.selmemex.mobilesdk.categoryview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.ui.consent.items.bindConsentAll
import com.selmemex.mobilesdk.ui.consent.items.ConsentAllHolder
import com.selmemex.mobilesdk.ui.consent.items.PublisherItemListener
import com.selmemex.mobilesdk.ui.consent.items.bindExplanation
import com.selmemex.mobilesdk.ui.consent.items.PurposeExplanationHolder
import com.selmemex.mobilesdk.ui.consent.items.SwitchGroupBinder
import com.selmemex.mobilesdk.ui.consent.items.SwitchGroupViewHolder
import com.selmemex.mobilesdk.ui.consent.items.SwitchListener
import com.selmemex.mobilesdk.ui.consent.items.TitleBinder
import com.selmemex.mobilesdk.ui.consent.items.TitleViewHolder

class VendorListAdapter(
    private val context: Context,
    private var items: List<VendorAdapterItem>,
    private val publisherListener: PublisherItemListener,
    private val switchListener: SwitchListener,
    private val regularFontName: String,
    private val uiConfig: UiConfig
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The else branch covers 4 and any unknown code. onBindViewHolder binds only 4, so other codes
     * show the explanation layout unbound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            1 -> TitleViewHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_title_layout,
                    parent,
                    false
                )
            )
            2 -> ConsentAllHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_publisher_item,
                    parent,
                    false
                )
            )
            3 -> SwitchGroupViewHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_switch_group_vendors,
                    parent,
                    false
                )
            )
            else -> PurposeExplanationHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_iab_layout,
                    parent,
                    false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // The heading is the localized vendors title. The body joins the item name, the
            // html_break_point string and the legitimate-interest note, with each missing part
            // empty.
            1 -> TitleBinder.bindTitleDescription(
                ConsentState.langLocalization?.vendorsTitle ?: "",
                (items[position].name ?: "") + context.getString(R.string.html_break_point) + (ConsentState.langLocalization?.legitimateInterestNote ?: ""),
                holder as TitleViewHolder,
                regularFontName,
                uiConfig
            )
            // The two listeners go to separate row types: type 2 gets publisherListener and type 3
            // gets switchListener.
            2 -> bindConsentAll(
                holder as ConsentAllHolder,
                publisherListener,
                items[position],
                context,
                position,
                regularFontName
            )
            3 -> SwitchGroupBinder.bindVendorGroup(
                holder as SwitchGroupViewHolder,
                switchListener,
                items[position],
                position,
                context,
                regularFontName
            )
            4 -> bindExplanation(holder as PurposeExplanationHolder, context, regularFontName, uiConfig, false)
        }
    }

    /**
     * No notify call happens here, so the new rows appear once the caller notifies the adapter or
     * rows are rebound.
     */
    fun setItems(item: List<VendorAdapterItem>) {
        this.items = item
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null type falls back to 1, so such rows render as titles, unlike PrivacyListAdapter,
        // where null maps to 0.
        return items[position].type ?: 1
    }
}
