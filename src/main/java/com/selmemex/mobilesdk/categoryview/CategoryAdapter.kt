/*
 * Binds Category groups into an expandable list. Each group row shows the category name, with
 * start and end icons tinted from ConsentState's UI config. Each child row shows an HTML
 * description, an optional tip and an optional audit block for copying or resetting the consent
 * code. It also holds a nested list: notices through ChildTopicAdapter or stack categories through
 * CategoryAdapter2. Clicks in the notice list go through the child holder to
 * OnChildChangedListener. ConsentState is read fresh on every bind, and the two nested-adapter
 * fields are overwritten by whichever child row was bound last.
 */
package com.selmemex.mobilesdk.categoryview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.Category
import com.selmemex.mobilesdk.model.ConsentNotice
import com.selmemex.mobilesdk.model.Description
import com.selmemex.mobilesdk.privacymanager.dialog.ConfirmDialog
import com.selmemex.mobilesdk.util.HtmlFormatter
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconRes
import com.selmemex.mobilesdk.viewextensions.underLineText
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

/**
 * headerFont and accentFont are only passed to safeSetTextColor as colours. regularFontName and
 * boldFontName are what applyCustomFont receives.
 */
internal class CategoryAdapter(
    val context: Context,
    categories: List<Category>,
    private val headerFont: String?,
    private val accentFont: String?,
    private val listener: OnChildChangedListener,
    private val regularFontName: String,
    private val boldFontName: String
) : BaseCategoryAdapter<CategoryAdapter.CategoryGroupViewHolder, CategoryAdapter.CategoryChildViewHolder>(categories) {


    /**
     * Shared by all child rows and replaced each time a row with notices is bound, so it refers
     * only to the most recently bound notice list.
     */
    var detailsAdapter: ChildTopicAdapter? = null
    /**
     * Replaced each time a row with stack details is bound; like detailsAdapter, it holds only the
     * latest one.
     */
    var stackAdapter: CategoryAdapter2? = null


    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): CategoryGroupViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself; attaching here would
        // add the view twice.
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.lr_privacy_manager_item_group_parent, parent, false)

        return CategoryGroupViewHolder(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): CategoryChildViewHolder {

        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.lr_privacy_manager_item_group_child, parent, false)

        return CategoryChildViewHolder(view)

    }


    override fun onBindChildViewHolder(
        holder: CategoryChildViewHolder?,
        flatPosition: Int,
        group: ExpandableGroup<*>?,
        childIndex: Int
    ) {

        // childIndex indexes the category's items, and each item there must be a Description for
        // this cast to succeed.
        val category: Category = group as Category
        val item = category.items[childIndex] as Description

        // A null tip becomes an empty string, which bindDetails treats as blank and uses to hide
        // the tip view.
        holder?.bindDetails(
            item.text,
            category.noticeList,
            category.stackDetailsList,
            category.isAudit,
            item.tip ?: ""
        )

    }

    override fun onBindGroupViewHolder(
        holder: CategoryGroupViewHolder?,
        flatPosition: Int,
        group: ExpandableGroup<*>?,
    ) {
        holder?.bindCategory(group as Category)
    }


    /**
     * Only rewrites the expanded flags from each Category's isExpanded; nothing here redraws the
     * list.
     */
    fun refreshExpandedState() = saveExpandedState()


    inner class CategoryGroupViewHolder(itemView: View) : GroupViewHolder(itemView) {

        private val nameView = itemView.findViewById<TextView>(R.id.tvGroupName)

        fun bindCategory(category: Category) {
            nameView.safeSetTextColor(headerFont)
            nameView.applyCustomFont(boldFontName)
            nameView.text = category.name

            // Stack categories pass resource 0, so they show no start icon; every group shows the
            // down arrow at the end.
            nameView.setStartAndEndIconRes(
                when (category.isStack) {
                    true -> 0
                    else -> category.iconResource
                },
                R.drawable.lr_privacy_manager_ic_arrow_down
            )

            // compoundDrawables is ordered left, top, right, bottom, so indices 0 and 2 are the
            // side icons; a slot is null when no drawable is set there.
            val compoundDrawables = nameView.compoundDrawables
            if (compoundDrawables.isNotEmpty()) {

                val startDrawable = nameView.compoundDrawables[0]
                val endDrawable = nameView.compoundDrawables[2]

                startDrawable?.let { drawable ->
                    val consentState = ConsentState
                    // Tinting is skipped when the colour is null or blank; a non-blank string that
                    // Color.parseColor cannot read makes it throw.
                    consentState.uiConfig?.paragraphFontColor?.takeIf { !it.isBlank() }?.let {
                        DrawableCompat.setTint(
                            DrawableCompat.wrap(drawable),
                            Color.parseColor(consentState.uiConfig?.paragraphFontColor)
                        )
                    }
                }

                endDrawable?.let { drawable ->
                    val consentState = ConsentState
                    consentState.uiConfig?.accentFontColor?.takeIf { !it.isBlank() }?.let {
                        DrawableCompat.setTint(
                            DrawableCompat.wrap(drawable),
                            Color.parseColor(consentState.uiConfig?.accentFontColor)
                        )
                    }
                }
            }

        }
    }


    /**
     * Acts as the ChildTopicListener of the notice adapter it creates, so nested clicks arrive at
     * onChildItemClicked.
     */
    inner class CategoryChildViewHolder(itemView: View) :
        ChildViewHolder(itemView), ChildTopicAdapter.ChildTopicListener {

        private val descriptionView = itemView.findViewById<TextView>(R.id.pmGroupDescTv)
        private val childRecyclerView = itemView.findViewById<RecyclerView>(R.id.pmGroupRv)

        //AUDIT - related:
        private val auditLayout: ConstraintLayout =
            itemView.findViewById(R.id.pmGroupAuditLayout)
        private val auditTitleView: TextView = itemView.findViewById(R.id.pmAuditTitleTv)
        private val auditResetView: TextView = itemView.findViewById(R.id.pmAuditResetTv)
        private val auditCopyView: TextView = itemView.findViewById(R.id.pmAuditCopyTv)
        private val auditCodeView: TextView = itemView.findViewById(R.id.pmAuditCodeTv)


        private val tipView: TextView = itemView.findViewById(R.id.pmTipTv)

        /**
         * Runs on every bind of a recycled holder, so each branch below sets visibility both ways
         * to clear state left by the previous category.
         */
        fun bindDetails(
            description: String?,
            consentNoticeList: MutableList<ConsentNotice>,
            stackDetailsList: MutableList<Category>,
            isAudit: Boolean,
            tip: String
        ) {

            val consentState = ConsentState

            // The audit block shows the secondary consent string as the audit code, with copy and
            // reset actions.
            if (isAudit) {

                auditTitleView.applyCustomFont(boldFontName)
                auditResetView.applyCustomFont(regularFontName)
                auditCopyView.applyCustomFont(regularFontName)
                auditCodeView.applyCustomFont(regularFontName)

                auditCodeView.safeSetTextColor(accentFont)
                auditTitleView.safeSetTextColor(accentFont)

                auditCopyView.safeSetTextColor(consentState.uiConfig?.accentFontColor)
                auditResetView.safeSetTextColor(consentState.uiConfig?.accentFontColor)

                auditCodeView.text = LRPrivacyManager.getConsentStringSecondary()

                // Without localization the three labels keep whatever text the layout already had.
                consentState.langLocalization?.let {
                    auditResetView.underLineText(it.resetMyAuditId)
                    auditCopyView.underLineText(it.copyToClipboard)
                    auditTitleView.text = it.myAuditId
                }

                auditLayout.visibility = ConstraintLayout.VISIBLE


                // The copy action reads auditCodeView at click time, so after a reset it copies
                // the new code rather than the one shown at bind.
                auditCopyView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        val clip: ClipData = ClipData.newPlainText("text", auditCodeView.text)
                        val clipboard: ClipboardManager? =
                            context
                                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                        clipboard?.setPrimaryClip(clip)
                        // The toast reuses the copyToClipboard label as its message.
                        Toast.makeText(
                            context,
                            ConsentState.langLocalization?.copyToClipboard,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })

                // The reset action is given the code view so the dialog can refresh it after the
                // consent is reset.
                auditResetView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        openResetDialog(auditCodeView)
                    }
                })


            } else {
                auditLayout.visibility = ConstraintLayout.GONE
            }


            tipView.applyCustomFont(regularFontName)

            // The tip appears only when it has non-whitespace text; it is shown as the localized
            // tip label, a line break, then the tip.
            if (!tip.isBlank()) {
                tipView.visibility = ConstraintLayout.VISIBLE
                tipView.safeSetTextColor(consentState.uiConfig?.tabTitleFontColor)
                tipView.text = consentState.langLocalization?.tip + "\n" + tip
            } else {
                tipView.visibility = ConstraintLayout.GONE
            }


            descriptionView.safeSetTextColor(accentFont)
            descriptionView.applyCustomFont(regularFontName)

            // Links in the description take the accent colour only when that colour string is
            // non-blank.
            consentState.uiConfig?.accentFontColor?.takeIf { !it.isBlank() }?.let {
                descriptionView.setLinkTextColor(
                    Color.parseColor(
                        consentState.uiConfig?.accentFontColor
                    )
                )
            }
            descriptionView.text = HtmlFormatter.toSpanned(description)

            // LinkMovementMethod makes the links in the spanned description respond to taps.
            descriptionView.movementMethod = LinkMovementMethod.getInstance()



            // Notices take precedence over stack details: a category with 2 notices and 3 stack
            // entries shows only the 2 notices.
            if (consentNoticeList.size > 0) {
                childRecyclerView.layoutManager = LinearLayoutManager(context)
                // A new adapter is built on every bind and stored in the shared field, overwriting
                // the adapter of any earlier row.
                detailsAdapter = ChildTopicAdapter(headerFont, this, boldFontName)
                childRecyclerView.adapter = detailsAdapter

                childRecyclerView.visibility = RecyclerView.VISIBLE
                detailsAdapter?.setNotices(consentNoticeList)
            } else if (stackDetailsList.size > 0) {

                // Both colours come from paragraphFontColor, so the stack rows use one colour for
                // both slots.
                val lightTextColor = consentState.uiConfig?.paragraphFontColor
                val secondaryLightTextColor = consentState.uiConfig?.paragraphFontColor

                // These fonts come from ConsentState's configuration rather than this adapter's
                // font names, and fall back to an empty string when absent.
                stackAdapter = CategoryAdapter2(
                    context,
                    stackDetailsList,
                    lightTextColor,
                    secondaryLightTextColor,
                    regularFont = consentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
                        ?: "",
                    boldFont = consentState.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidBoldFontName
                        ?: ""
                )
                childRecyclerView.layoutManager = LinearLayoutManager(context)
                childRecyclerView.adapter = stackAdapter
                childRecyclerView.visibility = RecyclerView.VISIBLE
            } else {
                // With neither notices nor stack details, the nested list is hidden and keeps
                // whatever adapter it had before.
                childRecyclerView.visibility = RecyclerView.GONE
            }

        }

        /**
         * Shows nothing when localization is missing, because every dialog label comes from it. On
         * confirm, the consent is reset and the given view is refilled with the new secondary
         * consent string.
         */
        private fun openResetDialog(view: TextView) {
            val localization = ConsentState.langLocalization ?: return
            val dialogTwo = ConfirmDialog(context, localization.resetAuditIdDialogTitle,
                localization.resetAuditIdDialogBody,
                localization.reset,
                localization.cancel,
                object : ConfirmDialog.ConfirmListener {
                    override fun onConfirm() {
                        LRPrivacyManager.resetConsent()
                        view.text = LRPrivacyManager.getConsentStringSecondary()
                    }
                })
            // The dialog window is stretched to fill the screen and its content is centred.
            dialogTwo.window?.setLayout(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            dialogTwo.window?.setGravity(Gravity.CENTER)

            dialogTwo.show()
        }

        /**
         * Passes the nested adapter's position, type and id to the outer listener unchanged.
         */
        override fun onChildItemClicked(
            position: Int,
            type: Int,
            id: Int
        ) {
            listener.onChildChanged(position, type, id)
        }
    }


    /**
     * Receives the position, type and id reported by ChildTopicAdapter when a nested item is
     * clicked.
     */
    interface OnChildChangedListener {
        /**
         * Called once for each click the nested notice adapter reports through a child holder.
         */
        fun onChildChanged(position: Int, type: Int, id: Int)
    }


}
