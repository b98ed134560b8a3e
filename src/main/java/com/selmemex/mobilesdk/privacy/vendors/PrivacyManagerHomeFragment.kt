/*
 * Builds the home tab of a privacy manager screen. It styles the title and intro text and fills
 * them in, then builds a list of expandable categories that a RecyclerView shows through
 * CategoryAdapter. All content and styling come from the shared ConsentState.instance:
 * configuration, vendor list, localization and language. onViewCreated runs applyViewStyles and
 * then setupRecyclerView, and both find their widgets through view. Toggle changes made in the
 * list come back through onChildChanged and go on to the consent listener.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.Category
import com.selmemex.mobilesdk.model.Description
import com.selmemex.mobilesdk.model.Stack
import com.selmemex.mobilesdk.categoryview.CategoryAdapter
import com.selmemex.mobilesdk.translation.TranslationRepository
import com.selmemex.mobilesdk.util.ConsentResources
import com.selmemex.mobilesdk.util.HtmlFormatter
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

/**
 * The fragment passes itself to the adapter it builds, so it receives that adapter's child-change
 * callbacks.
 */
internal class PrivacyManagerHomeFragment : BasePrivacyFragment(), CategoryAdapter.OnChildChangedListener {

    override fun getLayoutId() = R.layout.lr_privacy_manager_fragment_home

    /**
     * Stays null until setupRecyclerView runs with a non-null context; after that it is the
     * adapter attached to pmHomeRv.
     */
    private var adapter: CategoryAdapter? = null

    /**
     * Adds a stack only when ConsentState returns at least one purpose for it; a null stack gives
     * an empty list, so nothing is added. The name falls back to an empty string while the
     * description may stay null, and the stack's purposes go in stackDetailsList rather than
     * childItems.
     */
    private fun addStackCategory(stack: Stack?, categories: MutableList<Category>) {
        val stackPurposes = stack?.let { ConsentState.instance.getStackCategories(it) } ?: mutableListOf()
        if (stackPurposes.isNotEmpty()) {
            val name = stack?.getTranslated(ConsentState.instance.language)?.name ?: ""
            val description = stack?.getTranslated(ConsentState.instance.language)?.description

            categories.add(
                Category(
                    name,
                    iconResource = 0,
                    childItems = mutableListOf(Description(description, "")),
                    isExpanded = false,
                    isStack = true,
                    stackDetailsList = stackPurposes
                )
            )
        }
    }

    /**
     * All three must hold: the intro is not null or blank, hide is not true (a missing disclosure
     * config counts as not hidden), and hasDisplayableItems is true. For example, a vendor list
     * with only purpose 1 and no special features returns false even when the intro has text.
     */
    private fun shouldShowDisclosure(intro: String?): Boolean {
        val shouldHide = ConsentState.instance.configuration?.disclosure?.hide ?: false
        return !intro.isNullOrBlank() && !shouldHide && hasDisplayableItems()
    }

    private fun applyViewStyles() {
        view?.findViewById<ConstraintLayout>(R.id.privacyManagerParentLayout)?.safeSetBackgroundColor(
            ConsentState.instance.uiConfig?.backgroundColor
        )
        view?.findViewById<TextView>(R.id.pmTitleTv)
            ?.safeSetTextColor(ConsentState.instance.uiConfig?.tabTitleFontColor)

        view?.findViewById<TextView>(R.id.pmTitleDescTv)
            ?.safeSetTextColor(ConsentState.instance.uiConfig?.paragraphFontColor)
        view?.findViewById<TextView>(R.id.pmTitleTv)?.text =
            ConsentState.instance.langLocalization?.introTitle ?: ""
        val sb = StringBuilder()

        // The description is built as HTML. It starts with the intro description and then,
        // depending on resurfacingElaboration, adds one elaboration text after a space; any other
        // value or null adds nothing.
        sb.append(ConsentState.instance.langLocalization?.introDescription ?: "")
        when (ConsentState.instance.configuration?.noticeConfig?.resurfacingElaboration) {
            "custom" -> {
                sb.append(" ")
                sb.append(ConsentState.instance.langLocalization?.customResurfacingElaboration)
            }

            "toggle" -> {
                sb.append(" ")
                sb.append(ConsentState.instance.langLocalization?.resurfacingElaborationMenu)
            }

            "noToggle" -> {
                sb.append(" ")
                sb.append(ConsentState.instance.langLocalization?.resurfacingElaborationNoToggle)
            }

            else -> {}
        }
        val disclosureIntro = ConsentState.instance.langLocalization?.disclosureIntro ?: ""
        // The disclosure intro goes after the html_break_point string resource, and only when
        // shouldShowDisclosure allows it.
        if (shouldShowDisclosure(disclosureIntro)) {
            sb.append(getString(R.string.html_break_point))
            sb.append(disclosureIntro)
        }
        // The assembled string is turned into spanned text, and LinkMovementMethod makes any links
        // in it respond to taps.
        view?.findViewById<TextView>(R.id.pmTitleDescTv)?.text = HtmlFormatter.toSpanned(sb.toString())
        view?.findViewById<TextView>(R.id.pmTitleDescTv)?.movementMethod =
            LinkMovementMethod.getInstance()


        val defaultLocale = ConsentState.instance.configuration?.defaultLocale.toString()

        // Fonts are set only when globalUiConfig exists: the bold font goes on the title and the
        // regular font on the description, with an empty name when none is configured.
        ConsentState.instance.configuration?.uiConfig?.globalUiConfig?.let { ui ->
            view?.findViewById<TextView>(R.id.pmTitleTv)?.applyCustomFont(
                ui.androidCustomFont?.androidBoldFontName ?: ""
            )
            view?.findViewById<TextView>(R.id.pmTitleDescTv)?.applyCustomFont(
                ui.androidCustomFont?.androidRegularFontName ?: ""
            )

        }
    }

    // A vendor list whose only purpose is purpose 1 has nothing further to disclose.
    private fun hasDisplayableItems(): Boolean {
        val ct = ConsentState.instance
        val hasSpecialFeatures = (ct.vendorList?.specialFeaturesList?.size ?: 0) > 0
        val purp = ct.vendorList?.purposesList
        val purpSize = purp?.size ?: 0
        // Worked cases: purposes [1] gives false, [2] gives true, [1, 3] gives true, and an empty
        // or missing list gives false.
        val hasPurposesExceptFirst = purpSize > 1 || (purpSize == 1 && purp?.first()?.id != 1)
        return hasSpecialFeatures || hasPurposesExceptFirst
    }

    private fun setupRecyclerView() {
        val disclosureData = mutableListOf<Category>()
        // Nothing is built without a context; the adapter then stays null and the RecyclerView
        // gets no adapter.
        context?.let { ctx ->
            if (ConsentState.instance.configuration?.disclosure?.hide == false) {
                val order = ConsentState.instance.configuration?.disclosure?.stacksAndPurposesOrder
                // With no configured order, every stack comes first (each only if it has
                // purposes), followed by getCategories in the order it returns them.
                if (order.isNullOrEmpty()) {
                    ConsentState.instance.vendorList?.stacksList?.let {
                        for (s in it) {
                            addStackCategory(s, disclosureData)
                        }
                    }
                    disclosureData.addAll((ConsentState.instance.getCategories()))
                } else {
                    val lang = ConsentState.instance.language
                    // Each order entry is looked up by id in the list for its type. An unknown
                    // type or an id with no match is skipped, and no de-duplication happens here,
                    // so a repeated stack entry adds that stack twice.
                    ConsentState.instance.configuration?.disclosure?.stacksAndPurposesOrder?.forEach { disc ->
                        when (disc.type) {
                            "purpose" -> {
                                ConsentState.instance.vendorList?.purposesList?.firstOrNull { it.id == disc.id }
                                    ?.let {
                                        ConsentState.instance.addPurposeCategory(it, disclosureData, lang)
                                    }
                            }

                            "specialFeature" -> {
                                ConsentState.instance.vendorList?.specialFeaturesList
                                    ?.firstOrNull { it.id == disc.id }?.let {
                                        ConsentState.instance.addSpecialFeatureCategory(
                                            it, disclosureData, lang
                                        )
                                    }
                            }

                            "stack" -> {
                                ConsentState.instance.vendorList?.stacksList?.firstOrNull { it.id == disc.id }
                                    ?.let { s ->
                                        addStackCategory(s, disclosureData)
                                    }
                            }
                        }
                    }
                }
            }
            // Topics always go after the disclosure categories. A null result counts as no topics,
            // and only topics with showOnNotice set to true are added.
            val rd = TranslationRepository.findTopics(
                ConsentState.instance.language, ConsentState.instance.configuration
            ) ?: emptyList()
            rd.forEach { topic ->
                if (topic.showOnNotice == true) {
                    val icons = ConsentResources.topicIcons
                    // The icon is found by topic.icon in topicIcons, with a fixed drawable used
                    // when the key has no match.
                    val icon = icons[topic.icon] ?: R.drawable.ic_11
                    val desc = mutableListOf<Description>().apply {
                        add(Description(topic.text, topic.tip))
                    }
                    // A null displayPurposes counts as false; only topics with it set to true get
                    // the consent notices as children.
                    val children = if (topic.displayPurposes ?: false) {
                        ConsentState.instance.consentNotices
                    } else mutableListOf()
                    disclosureData.add(
                        Category(
                            topic.title ?: "",
                            iconResource = icon,
                            isExpanded = topic.expanded ?: false,
                            childItems = desc,
                            noticeList = children
                        )
                    )
                }
            }
            // The adapter receives the finished list, and each font name falls back to an empty
            // string.
            adapter = CategoryAdapter(
                ctx,
                disclosureData,
                ConsentState.instance.uiConfig?.paragraphFontColor,
                ConsentState.instance.uiConfig?.paragraphFontColor,
                listener = this@PrivacyManagerHomeFragment,
                regularFontName = ConsentState.instance.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
                    ?: "",
                boldFontName = ConsentState.instance.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidBoldFontName
                    ?: ""
            )
            view?.findViewById<RecyclerView>(R.id.pmHomeRv)?.adapter = adapter
            // refreshExpandedState is called only once the adapter is set on the RecyclerView.
            adapter?.refreshExpandedState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps look up widgets through view, so they run here after super has received the
        // created view.
        applyViewStyles()
        setupRecyclerView()
    }

    override fun onChildChanged(position: Int, type: Int, id: Int) {
        // The listener takes the values in the reverse order: the id first, then the type, then
        // the position.
        getConsentListener().onPreferenceSelected(id, type, position)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
