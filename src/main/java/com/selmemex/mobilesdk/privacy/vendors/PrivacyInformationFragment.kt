/*
 * Builds the privacy-information screen from the shared `ConsentState.instance` when the view is
 * created. First it applies colours, localized texts and custom fonts to the title and
 * description. Then it turns each translated topic into a category, appends an audit category, and
 * hands the list to a `CategoryAdapter` on the RecyclerView. Values are read from the singleton at
 * that moment, so later changes to it are not picked up until the view is created again. Child
 * toggles reported by the adapter are passed on to the privacy listener from
 * `BasePrivacyFragment`.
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
import com.selmemex.mobilesdk.categoryview.CategoryAdapter
import com.selmemex.mobilesdk.model.Category
import com.selmemex.mobilesdk.model.Description
import com.selmemex.mobilesdk.translation.TranslationRepository
import com.selmemex.mobilesdk.util.ConsentResources
import com.selmemex.mobilesdk.util.HtmlFormatter
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

/**
 * The fragment is its own adapter listener, so toggles inside any category come back through
 * `onChildChanged`.
 */
internal class PrivacyInformationFragment : BasePrivacyFragment(), CategoryAdapter.OnChildChangedListener {

    override fun getLayoutId(): Int =
        R.layout.lr_privacy_manager_fragment_privacy_information

    /**
     * Replaced on each `loadTopics` call; it stays null when no topics are found or the fragment
     * has no context.
     */
    private var adapter: CategoryAdapter? = null

    override fun onChildChanged(position: Int, type: Int, id: Int) {
            // The listener takes the values in a different order from this callback: id first,
            // then type, then position.
            getPrivacyListener().onPreferenceSelected(id, type, position)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Styling runs before the list is built; both look up views through the fragment's view,
        // which exists by the time `onViewCreated` runs.
        applyConfiguration()
        loadTopics()
    }

    private fun applyConfiguration() {
        val consentState = ConsentState.instance
        val uiConfig = consentState.uiConfig
        // Colours are applied only when a UI config exists; otherwise the layout's own colours
        // remain.
        if (uiConfig != null) {
            view?.findViewById<ConstraintLayout>(R.id.pmPInfoParentLayout)?.let { rootLayout ->
                rootLayout.safeSetBackgroundColor(uiConfig.backgroundColor)
            }
            view?.findViewById<TextView>(R.id.pmTitleTv)?.let { titleTv ->
                titleTv.safeSetTextColor(uiConfig.tabTitleFontColor)
            }
            view?.findViewById<TextView>(R.id.pmTitleDescTv)?.let { titleDescTv ->
                titleDescTv.safeSetTextColor(uiConfig.paragraphFontColor)
            }
        }
        // Localized texts replace the layout texts only when a localization is present; the
        // description is parsed from HTML into a Spanned.
        consentState.langLocalization?.let { langLocalization ->
            view?.findViewById<TextView>(R.id.pmTitleTv)?.let { titleTv ->
                titleTv.text = langLocalization.privacyInformationSubtitle
            }
            view?.findViewById<TextView>(R.id.pmTitleDescTv)?.let { titleDescTv ->
                titleDescTv.text = HtmlFormatter.toSpanned(langLocalization.privacyInformationDescription)
            }
            // `LinkMovementMethod` lets links in the spanned description respond to taps; without
            // it the link spans would show but not be clickable.
            view?.findViewById<TextView>(R.id.pmTitleDescTv)?.let { titleDescTv ->
                titleDescTv.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // The title gets the bold custom font and the description the regular one; an empty name
        // is passed when no custom font is configured.
        consentState.configuration?.let { configData ->
            configData.uiConfig?.let { uiConfigTypes ->
                uiConfigTypes.globalUiConfig?.let { globalUIConfig->
                    view?.findViewById<TextView>(R.id.pmTitleTv)
                        ?.let { pmTitle ->
                            pmTitle.applyCustomFont(
                                globalUIConfig.androidCustomFont?.androidBoldFontName ?: ""
                            )
                        }

                    view?.findViewById<TextView>(R.id.pmTitleDescTv)
                        ?.let { pmTitle ->
                            pmTitle.applyCustomFont(
                                globalUIConfig.androidCustomFont?.androidRegularFontName ?: ""
                            )
                        }
                }
            }
        }

        val webViewLocaleStyle= consentState.configuration?.defaultLocale.toString()
    }

    /**
     * Returns early without creating an adapter when `findTopics` yields null or the fragment is
     * detached.
     */
    private fun loadTopics() {
        val mgr=ConsentState.instance
        val topics = TranslationRepository
            .findTopics(
                selectedLanguage = mgr.language,
                configuration = mgr.configuration
            )
            ?: return

        val ctx = context ?: return

        val categories = mutableListOf<Category>()

        // Each topic yields exactly one category holding a single description built from its text
        // and tip.
        topics.forEach { group ->
            val descriptions = mutableListOf<Description>().apply {
                add(Description(group.text, group.tip))
            }
            // `displayPurposes` is nullable; only true counts, so null is treated like false.
            val manageVendor = group.displayPurposes == true
            val sectionTitle = group.title.orEmpty()
            // Unknown or null icon keys fall back to `ic_11`.
            val iconRes = ConsentResources.topicIcons[group.icon] ?: R.drawable.ic_11
            // Only topics with `displayPurposes` set get the consent notices from the shared
            // state; all others get a fresh empty list. The flag `isExpanded` likewise counts only
            // an explicit true.
            val enabledCount = if (manageVendor)
                ConsentState.instance.consentNotices
            else mutableListOf()
            categories += Category(
                name = sectionTitle,
                iconResource = iconRes,
                childItems = descriptions,
                noticeList = enabledCount,
                isExpanded = group.expanded == true
            )
        }

        // Built unconditionally, but used only if an audit title exists below.
        val aDescriptions = mutableListOf<Description>().apply {
            add(
                Description(
                    text = ConsentState.instance.langLocalization?.auditIdExplanation,
                    tip = ""
                )
            )
        }
        // The audit category is appended last, and only when the localization has an audit title;
        // it is marked with `isAudit` and the privacy-policy icon.
        ConsentState.instance.langLocalization?.auditIdTitle?.let { aTitle ->
            categories += Category(
                name = aTitle,
                iconResource = R.drawable.lr_privacy_manager_ic_privacy_policy,
                childItems = aDescriptions,
                isAudit = true,
                )
        }


        // Header and accent both use the paragraph font colour; missing font names fall back to
        // empty strings, as in `applyConfiguration`.
        adapter = CategoryAdapter(
            context = ctx,
            categories = categories,
            headerFont = ConsentState.instance.uiConfig?.paragraphFontColor,
            accentFont = ConsentState.instance.uiConfig?.paragraphFontColor,
            listener = this,
            regularFontName = ConsentState.instance.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: "",
            boldFontName = ConsentState.instance.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidBoldFontName ?: ""
        )

        // attach & refresh
        view?.findViewById<RecyclerView>(R.id.rvManagePrivacy)?.adapter = adapter
        // If the RecyclerView is not found, the adapter is still created and refreshed but not
        // shown.
        adapter?.refreshExpandedState()
    }
}
