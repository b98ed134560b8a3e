/*
 * Shows one mixed list in which each VendorAdapterItem's type code picks both the row layout and
 * the binder: 1 title, 2 purpose switches, 3 show/hide header, 4 group switch, 5 and 8 group name,
 * 6 vendor, 7 explanation. onCreateViewHolder and onBindViewHolder must agree on these codes,
 * because each binder casts the holder to the class created for the same code. Rows take their
 * content from the items list, except purpose and explanation rows, which use constructor values.
 * setItems swaps the list and updateItems changes it in place, and both redraw every row.
 */
package com.selmemex.mobilesdk.categoryview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.ui.consent.items.GroupNameHolder
import com.selmemex.mobilesdk.ui.consent.items.bindGroupSwitch
import com.selmemex.mobilesdk.ui.consent.items.GroupSwitchHolder
import com.selmemex.mobilesdk.ui.consent.items.GroupSwitchListener
import com.selmemex.mobilesdk.ui.consent.items.PurposeDetailHolder
import com.selmemex.mobilesdk.ui.consent.items.bindExplanation
import com.selmemex.mobilesdk.ui.consent.items.PurposeExplanationHolder
import com.selmemex.mobilesdk.ui.consent.items.PurposeSwitchBinder
import com.selmemex.mobilesdk.ui.consent.items.ShowHideBinder
import com.selmemex.mobilesdk.ui.consent.items.ShowHideListener
import com.selmemex.mobilesdk.ui.consent.items.ShowHideViewHolder
import com.selmemex.mobilesdk.ui.consent.items.TitleBinder
import com.selmemex.mobilesdk.ui.consent.items.TitleViewHolder
import com.selmemex.mobilesdk.ui.consent.items.VendorBinder
import com.selmemex.mobilesdk.ui.consent.items.VendorListener
import com.selmemex.mobilesdk.ui.consent.items.bindVendorName
import com.selmemex.mobilesdk.ui.consent.items.VendorSwitchListener
import com.selmemex.mobilesdk.ui.consent.items.VendorViewHolder

/**
 * The listener interfaces are handed to the binders unchanged, and the adapter itself calls none
 * of them. consentChecked and legIntChecked can change through their setters after construction.
 */
class PrivacyListAdapter(
    // Accepted but not used by the adapter.
    index: Int,
    private val categoryType: Int,
    private val title: String?,
    private val subtitle: String?,
    private val description: String?,
    private val legalDescription: String?,
    private val context: Context,
    private val languageConfig: LangLocalization?,
    private val uiConfig: UiConfig?,
    private var items: MutableList<VendorAdapterItem>,
    private val switchListeners: VendorSwitchListener,
    private val showHideListener: ShowHideListener,
    private val vendorListener: VendorListener,
    private val publisherListener: GroupSwitchListener,
    private val regularFontName: String?,
    private val semiBoldFontName: String?,
    private val consentVisible: Boolean,
    private val legIntVisible: Boolean,
    private var consentChecked: Boolean,
    private var legIntChecked: Boolean,
    private var hideConsentSwitch: Boolean,
    private var hideLegIntSwitch: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Types 5 and 8 share a holder and layout, and type 4 reuses the vendor layout with a
     * GroupSwitchHolder. Any other code, including 0 from a null type, gets a ShowHideViewHolder
     * on the switch group parent layout. onBindViewHolder has no branch for these codes, so such
     * rows stay as inflated.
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
            2 -> PurposeDetailHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_purpose_switch_layout,
                    parent,
                    false
                )
            )
            5 -> GroupNameHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_our_partners_layout,
                    parent,
                    false
                )
            )
            6 -> VendorViewHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_vendor_view_layout,
                    parent,
                    false
                )
            )
            7 -> PurposeExplanationHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_iab_layout,
                    parent,
                    false
                )
            )
            3 -> ShowHideViewHolder(
                inflater.inflate(
                    R.layout.lr_privacy_manager_show_hide_list_layout,
                    parent,
                    false
                )
            )
            4 -> GroupSwitchHolder(inflater.inflate(R.layout.lr_privacy_manager_vendor_view_layout, parent, false))
            8 -> GroupNameHolder(inflater.inflate(R.layout.lr_privacy_manager_our_partners_layout, parent, false))
            else -> ShowHideViewHolder(inflater.inflate(R.layout.lr_privacy_manager_switch_group_parent, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // holder.itemViewType is the code getItemViewType returned when the holder was created, so
        // each cast below matches the class built for that code.
        when (holder.itemViewType) {
            // The row text joins the item name, the html_break_point string and the
            // legitimate-interest note, with each missing part becoming empty. The title argument
            // is the same for every title row.
            1 -> TitleBinder.bindTitleDescription(title, (items[position].name
                ?: "") + context.getString(R.string.html_break_point) + (languageConfig?.legitimateInterestNote ?: ""),
                holder as TitleViewHolder, regularFontName, uiConfig)
            // Purpose rows take their text and flags from the constructor, not from
            // items[position]. The flag values are read at bind time, so setConsentChecked and
            // setLegIntChecked only show on rows bound after the change.
            2 -> PurposeSwitchBinder.bindConsentItem(
                categoryType,
                subtitle,
                description,
                legalDescription,
                holder as PurposeDetailHolder,
                context,
                regularFontName,
                semiBoldFontName,
                switchListeners,
                languageConfig,
                uiConfig,
                consentVisible,
                legIntVisible,
                consentChecked,
                legIntChecked,
                hideConsentSwitch,
                hideLegIntSwitch
            )
            3 -> ShowHideBinder.bindExpandableTitle(
                holder as ShowHideViewHolder,
                semiBoldFontName,
                showHideListener,
                uiConfig,
                items[position].name ?: "",
                items[position].id ?: 0
            )
            // The row position goes to the binder along with the listener, and a null isTurned
            // shows as off.
            4 -> bindGroupSwitch(
                holder as GroupSwitchHolder,
                publisherListener,
                items[position],
                position,
                regularFontName,
                items[position].isTurned ?: false
            )
            5 -> bindVendorName(holder as GroupNameHolder, items[position], regularFontName)
            // categoryType is the constructor value, so it is the same for every vendor row.
            6 -> VendorBinder.bindVendorItem(
                holder as VendorViewHolder,
                vendorListener,
                items[position],
                position,
                regularFontName,
                items[position].isTurned ?: false,
                categoryType
            )
            7 -> bindExplanation(holder as PurposeExplanationHolder, context, regularFontName, uiConfig, false)
            8 -> bindVendorName(
                holder as GroupNameHolder,
                items[position],
                regularFontName
            )
        }
    }

    /**
     * The list is kept by reference, not copied. Later updateItems calls therefore change the
     * caller's list too, and outside changes show after the next notify.
     */
    fun setItems(item: MutableList<VendorAdapterItem>) {
        this.items = item
        notifyDataSetChanged()
    }

    // Inserts the given items at the index when insert is true, otherwise removes them.
    fun updateItems(list: List<VendorAdapterItem>, insert: Boolean, i: Int) {
        when (insert) {
            true -> {
                // For a list of 5, i = 5 appends at the end. i = 7 becomes addAll(4, list), which
                // places the new rows before the current last row.
                if (i <= items.size) {
                    items.addAll(i, list)
                } else {
                    items.addAll(items.size - 1, list)
                }
            }
            false -> {
                // Removal matches by equals and ignores i, so every entry equal to one in list is
                // dropped, wherever it sits.
                items.removeAll(list)
            }
        }

        // A full refresh rebinds all visible rows rather than only the changed range.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null type becomes 0, which reaches the fallback branch in onCreateViewHolder.
        return items[position].type ?: 0
    }

    fun setConsentChecked(consentChecked: Boolean) {
        this.consentChecked = consentChecked
    }

    fun setLegIntChecked(legIntChecked: Boolean) {
        this.legIntChecked = legIntChecked
    }
}
