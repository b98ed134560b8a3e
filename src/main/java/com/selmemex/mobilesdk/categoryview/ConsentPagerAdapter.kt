/*
 * Pages a fixed pair of BasePrivacyFragment screens through a FragmentPagerAdapter that resumes
 * only the page on screen. setFragments must supply at least two fragments before the pager asks
 * for a page, because getCount always reports 2 and getItem indexes the list directly.
 */
package com.selmemex.mobilesdk.categoryview

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.selmemex.mobilesdk.privacy.vendors.BasePrivacyFragment

class ConsentPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(
        fragmentManager,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
    private var fragments: List<BasePrivacyFragment> =
        ArrayList()

    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    fun setFragments(fragments: List<BasePrivacyFragment>) {
        this.fragments = fragments
    }
}
