/*
 * Hosts a vendor list, a vendor details screen and a purpose screen as three tabs of a child
 * FragNavController inside pmFrameContainer, and keeps a drill-down history by depth. Each
 * navigate call switches tab, raises navDepth and records the screen's arguments, so goBack can
 * show the previous detail screen again with its own arguments. setupNavigation runs from
 * onViewCreated, and until then the controller is null and every navigation call does nothing.
 * goBack and reset report each change to the navigation listener.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.configuration.NavPairs
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavSwitchController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import com.ncapdevi.fragnav.tabhistory.UniqueTabHistoryStrategy

class PrivacyManagerFragment2 : BasePrivacyFragment(), FragNavController.RootFragmentListener {

    /**
     * Number of detail screens entered since the list, where 0 means the list tab is showing.
     * goBack treats depth 1 as the return to the list, other odd depths as vendor details and even
     * depths as purpose details.
     */
    private var navDepth = 0
    private var fragNavController: FragNavController? = null
    private var cache: HashMap<Any, Any>? = null
    /**
     * Arguments of each opened detail screen, keyed by the navDepth value it was opened at.
     */
    private val navPairsByDepth = mutableMapOf<Int, NavPairs>()

    private fun setupNavigation(bundle: Bundle?) {
        fragNavController = FragNavController(
            childFragmentManager,
            R.id.pmFrameContainer
        ).apply {
            rootFragmentListener = this@PrivacyManagerFragment2
            defaultTransactionOptions = FragNavTransactionOptions.newBuilder().build()
            fragmentHideStrategy = 2

            // Create switch controller that directly handles tab switches
            val switchController = object : FragNavSwitchController {
                override fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?) {
                    fragNavController?.let {
                        it.switchTab(index)
                    }
                }
            }

            navigationStrategy = UniqueTabHistoryStrategy(switchController)
        }
        // Starts on TAB1, the vendor list, and passes the saved-state bundle through.
        fragNavController?.initialize(FragNavController.TAB1, bundle)
    }

    /**
     * Builds new instances on each call, in TAB1, TAB2, TAB3 order.
     */
    private fun createTabFragments(): List<Fragment> = listOf(
        VendorListFragment(),
        VendorDetailsFragment(),
        PrivacyManagerFragment()
    )

    override val numberOfRootFragments: Int
        get() = 3

    /**
     * Index 0 gives the vendor list, 1 the vendor details and 2 the purpose screen; any other
     * index throws.
     */
    override fun getRootFragment(index: Int): Fragment = createTabFragments()[index]

    /**
     * Acts only if the root of TAB1 is a VendorListFragment; otherwise, or before setup, nothing
     * happens.
     */
    fun updateConsentTab(consent: Int?) {
        (fragNavController?.getStack(FragNavController.TAB1)?.get(0) as? VendorListFragment)?.toggleVendor(consent)
    }

    fun updateConsentTabWithIds(firstId: Int?, secondId: Int?) {
        (fragNavController?.getStack(FragNavController.TAB1)?.get(0) as? VendorListFragment)?.applyBulkConsent(firstId, secondId)
    }

    /**
     * The tab is switched first so that currentFrag is the details fragment when it is told what
     * to show. For example, from the list navDepth goes from 0 to 1, and entry 1 stores (id, null,
     * position).
     */
    fun navigateToVendorDetails(id: Int, position: Int) {
        fragNavController?.let { it.switchTab(FragNavController.TAB2) }
        navDepth++
        navPairsByDepth[navDepth] =
            NavPairs(
                id = id,
                listOf = null,
                position = position
            )
        (fragNavController?.currentFrag as? VendorDetailsFragment)?.showVendorDetails(id, position)
    }

    /**
     * Like navigateToVendorDetails, but also stores listOf for openDetails.
     */
    fun navigateToPurposeDetails(id: Int, listOf: Int, position: Int) {
        fragNavController?.let { it.switchTab(FragNavController.TAB3) }
        navDepth++
        navPairsByDepth[navDepth] =
            NavPairs(
                id = id,
                listOf = listOf,
                position = position
            )

        (fragNavController?.currentFrag as? PrivacyManagerFragment)?.openDetails(id, listOf, position)
    }

    /**
     * Returns true when it moved back one detail level, and false at depth 0 or when depth 1
     * returns to the list. For example, at depth 3 the odd branch sets depth 2, switches to TAB3,
     * replays entry 2 and drops entry 3.
     */
    fun goBack(): Boolean {
        if (navDepth == 1) {
            navDepth--
            fragNavController?.let { it.switchTab(FragNavController.TAB1) }
            getNavigationListener().onFragmentStateChanged(false)
            return false
        }

        if (navDepth == 0) return false
        return when (navDepth % 2) {
            0 -> {
                navDepth--
                fragNavController?.let { it.switchTab(FragNavController.TAB2) }
                // A stored null id is passed as -1.
                navPairsByDepth[navDepth]?.let { (fragNavController?.currentFrag as? VendorDetailsFragment)?.showVendorDetails(it.id ?: -1, it.position) }
                // Drops the record of the screen just left.
                navPairsByDepth.remove(navDepth + 1)
                getNavigationListener().onFragmentStateChanged(false)
                true
            }

            1 -> {
                navDepth--
                fragNavController?.let { it.switchTab(FragNavController.TAB3) }
                navPairsByDepth[navDepth]?.let { (fragNavController?.currentFrag as? PrivacyManagerFragment)?.openDetails(it.id ?: -1, it.listOf, it.position) }
                navPairsByDepth.remove(navDepth + 1)
                getNavigationListener().onFragmentStateChanged(true)
                true
            }

            else -> false
        }
    }

    /**
     * Also clears every stored detail record and any second-layer step still pending in the
     * listener.
     */
    fun reset() {
        navDepth = 0
        fragNavController?.let { it.switchTab(FragNavController.TAB1) }
        getNavigationListener().onFragmentStateChanged(false)
        navPairsByDepth.clear()
        getNavigationListener().clearSecondLayerPending()
    }

    override fun getLayoutId(): Int = R.layout.lr_privacy_manager_fragment_with_frame

    override fun onViewCreated(
        view: View,
        bundle: Bundle?
    ) {
        super.onViewCreated(view, bundle)
        setupNavigation(bundle)
    }

    override fun clearCache() {
        // Does nothing while cache is null.
        cache?.clear()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
