/*
 * Two-page pager screen with tab labels and a sliding indicator above it. Page 0 holds
 * PrivacyNavigationFragment for purposes and page 1 holds PrivacyManagerFragment2 for vendors.
 * onViewCreated styles the tabs from ConsentState and then builds the pager. Outside callers then
 * drive the pages through the apply, update, pop and page methods. Each of these finds the page
 * fragment in the adapter by index and does nothing if the cast fails. Details requested before
 * the pager exists are held in pendingDetails and replayed at the end of setupViewPager.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.categoryview.ConsentPagerAdapter
import com.selmemex.mobilesdk.viewextensions.addRippleEffect
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor

internal class PreferencesFragment : BasePrivacyFragment() {

    /**
     * Holds at most one queued request. A second applyOrQueueDetails call before the pager exists
     * replaces the first, and applyPendingDetails clears it.
     */
    private var pendingDetails: PurposeDetails? = null
    /**
     * Cleared before refilling, so each setupViewPager run hands the adapter exactly two pages.
     */
    private var fragments: MutableList<BasePrivacyFragment> = mutableListOf()

    override fun getLayoutId(): Int = R.layout.lr_privacy_manager_fragment_manage_preferences

    /**
     * Null until setupViewPager runs, so before that the apply methods do nothing and the pop
     * methods return false.
     */
    private var pagerAdapter: ConsentPagerAdapter? = null

    /**
     * listOf carries the type argument of applyOrQueueDetails and is passed back as type on
     * replay.
     */
    private data class PurposeDetails(
        val id: Int,
        val listOf: Int,
        val position: Int,
    )

    /**
     * Each of the three ConsentState sources is optional, and a missing one leaves the layout's
     * own colours, texts or fonts. A missing bold font name is passed to applyCustomFont as an
     * empty string.
     */
    private fun applyStyling() {
        ConsentState.uiConfig?.let { uiConfig ->
            view?.findViewById<View>(R.id.pmMpTabLayout)?.safeSetBackgroundColor(uiConfig.backgroundColor)
            view?.findViewById<TextView>(R.id.pmVendorTab)?.safeSetTextColor(uiConfig.paragraphFontColor)
            view?.findViewById<TextView>(R.id.pmVendorTab)?.addRippleEffect(uiConfig.accentFontColor)
            view?.findViewById<TextView>(R.id.pmPurposeTab)?.safeSetTextColor(uiConfig.paragraphFontColor)
            view?.findViewById<TextView>(R.id.pmPurposeTab)?.addRippleEffect(uiConfig.accentFontColor)
            view?.findViewById<View>(R.id.pmTabIndicator)?.safeSetBackgroundColor(uiConfig.accentFontColor)
        }
        ConsentState.langLocalization?.let { lang ->
            view?.findViewById<TextView>(R.id.pmPurposeTab)?.text = lang.purposes
            view?.findViewById<TextView>(R.id.pmVendorTab)?.text = lang.vendors
        }
        ConsentState.configuration?.uiConfig?.globalUiConfig?.let { globalUIConfig ->
            view?.findViewById<TextView>(R.id.pmPurposeTab)
                ?.applyCustomFont(globalUIConfig.androidCustomFont?.androidBoldFontName ?: "")
            view?.findViewById<TextView>(R.id.pmVendorTab)
                ?.applyCustomFont(globalUIConfig.androidCustomFont?.androidBoldFontName ?: "")
        }
    }

    private fun setupViewPager() {
        view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // The tab indicator follows the page while it is being scrolled
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Only the whole-page index is used. While position is 0 the indicator animates to
                // the purposes tab, and while it is 1 to the vendors tab; positionOffset plays no
                // part.
                when (position) {
                    0 -> {
                        if (view?.findViewById<TextView>(R.id.pmPurposeTab) != null) {
                            moveIndicator(view?.findViewById<TextView>(R.id.pmPurposeTab)!!)
                        }
                    }

                    1 -> {
                        if (view?.findViewById<TextView>(R.id.pmVendorTab) != null) {
                            moveIndicator(view?.findViewById<TextView>(R.id.pmVendorTab)!!)
                        }
                    }

                    else -> Unit
                }
            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // The adapter works with the FragmentManager this fragment belongs to.
        pagerAdapter = ConsentPagerAdapter(requireFragmentManager())
        view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.adapter = pagerAdapter

        // The add order fixes the indexes that every getItem(0) and getItem(1) lookup in this
        // class depends on.
        fragments.clear()
        fragments.add(PrivacyNavigationFragment())
        fragments.add(PrivacyManagerFragment2())
        pagerAdapter?.setFragments(fragments)
        // currentItem is read back after it is set, so the page that gets reset is the one just
        // selected.
        view?.findViewById<TextView>(R.id.pmPurposeTab)?.setOnClickListener {
            val pager = view?.findViewById<ViewPager>(R.id.vpManagePreferences)
            pager?.currentItem = 0
            val currentIndex = pager?.currentItem ?: 0
            val frag = pagerAdapter?.getItem(currentIndex) as? PrivacyNavigationFragment
            frag?.reset()
        }
        view?.findViewById<TextView>(R.id.pmVendorTab)?.setOnClickListener {
            val pager = view?.findViewById<ViewPager>(R.id.vpManagePreferences)
            pager?.currentItem = 1
            val currentIndex = pager?.currentItem ?: 1
            val frag = pagerAdapter?.getItem(currentIndex) as? PrivacyManagerFragment2
            frag?.reset()
        }

        // Replays a request that came in through applyOrQueueDetails before the view existed.
        pendingDetails?.let { d ->
            applyPendingDetails(d.id, d.listOf, d.position)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyStyling()
        setupViewPager()
    }

    /**
     * These four forward list changes to a fixed page, 0 or 1, whichever page is showing. Null
     * positions are passed on unchanged.
     */
    fun applyPurposeSelection(position: Int?) {
        (pagerAdapter?.getItem(0) as? PrivacyNavigationFragment)?.selectTopic(position)
    }

    fun applyPurposeSelectionRange(positionStart: Int?, itemCount: Int?) {
        (pagerAdapter?.getItem(0) as? PrivacyNavigationFragment)?.selectPurpose(positionStart, itemCount)
    }

    fun applyVendorSelection(position: Int?) {
        (pagerAdapter?.getItem(1) as? PrivacyManagerFragment2)?.updateConsentTab(position)
    }

    fun applyVendorSelectionRange(positionStart: Int?, itemCount: Int?) {
        (pagerAdapter?.getItem(1) as? PrivacyManagerFragment2)?.updateConsentTabWithIds(positionStart, itemCount)
    }

    /**
     * Only the x position is animated, over 100 ms. The indicator's width is left as is, so it
     * lines up with the tab's left edge.
     */
    private fun moveIndicator(v: View) {
        val anim: Animator = ObjectAnimator.ofFloat(view?.findViewById<View>(R.id.pmTabIndicator), "x", v.x)
        anim.duration = 100L
        anim.start()
    }

    /**
     * On page 0 the detail opens through pushDetail; any other current page goes to
     * navigateToVendorDetails. Either way the indicator then moves to the vendors tab.
     */
    fun updateSelection(id: Int, position: Int) {
        val currentItemId = view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.currentItem
        if (currentItemId == 0) {
            (pagerAdapter?.getItem(0) as? PrivacyNavigationFragment)?.pushDetail(id, position)
        } else {
            (pagerAdapter?.getItem(currentItemId ?: 1) as? PrivacyManagerFragment2)?.navigateToVendorDetails(id, position)
        }
        moveIndicator(view?.findViewById<TextView>(R.id.pmVendorTab)!!)
    }

    /**
     * Page 0 gets pushPurposeDetails, page 1 gets navigateToPurposeDetails, and any other page is
     * ignored. In every case the indicator moves to the purposes tab if it exists, and the queue
     * is cleared.
     */
    fun applyPendingDetails(id: Int, type: Int, position: Int) {
        val currentItemId = view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.currentItem
        if (currentItemId == 0) {
            (pagerAdapter?.getItem(0) as? PrivacyNavigationFragment)?.pushPurposeDetails(id, type, position)
        } else {
            when (view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.currentItem) {
                1 -> (pagerAdapter?.getItem(1) as? PrivacyManagerFragment2)?.navigateToPurposeDetails(id, type, position)
                else -> Unit
            }
        }

        view?.findViewById<TextView>(R.id.pmPurposeTab)?.let(::moveIndicator)
        pendingDetails = null
    }

    fun moveIndicatorToTab(isPurposes: Boolean) {
        moveIndicator(view?.findViewById<TextView>(if (isPurposes) R.id.pmPurposeTab else R.id.pmVendorTab)!!)
    }

    /**
     * Scrolls with animation, and onPageScrolled carries the indicator along the way.
     */
    fun setCurrentPage(page: Int) {
        view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.setCurrentItem(page, true)
    }

    // Details arriving before the pager exists are kept until the pager is set up
    fun applyOrQueueDetails(id: Int, type: Int, position: Int) {
        // A pager that is already found means setupViewPager has run; otherwise the request is
        // kept for it.
        if (view?.findViewById<ViewPager>(R.id.vpManagePreferences) != null) {
            applyPendingDetails(id, type, position)
        } else {
            pendingDetails = PurposeDetails(
                id = id,
                listOf = type,
                position = position
            )
        }
    }

    /**
     * Returns 0 when there is no view or no pager.
     */
    fun getCurrentPage(): Int = view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.currentItem ?: 0

    /**
     * Returns true only when the purposes page is showing and its popBack returns true. On the
     * vendors page the cast fails and the result is false.
     */
    fun popPurposesPage(): Boolean =
        (pagerAdapter?.getItem(view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.currentItem ?: 0) as? PrivacyNavigationFragment)
            ?.popBack() ?: false

    /**
     * Returns true only when the vendors page is showing and its goBack returns true.
     */
    fun popVendorsPage(): Boolean =
        (pagerAdapter?.getItem(view?.findViewById<ViewPager>(R.id.vpManagePreferences)?.currentItem ?: 1) as? PrivacyManagerFragment2)
            ?.goBack() ?: false

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
