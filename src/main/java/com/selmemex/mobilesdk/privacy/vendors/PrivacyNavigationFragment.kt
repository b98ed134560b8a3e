/*
 * Hosts three FragNav root tabs in one frame and keeps its own back stack across them.
 * `stackDepth` counts detail levels pushed above the purposes list, and `navPairs` records the
 * arguments shown at each level. `popBack` uses the parity of the depth to decide which tab to
 * return to and replays the stored arguments there. Requests to open purpose details that arrive
 * before the controller exists are parked in `pendingDetails` and replayed at the end of
 * `initNavigation`. Each back step and reset reports the resulting state to the privacy listener.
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

/**
 * A fragment hosting various sub-screens within the Privacy Manager
 * using FragNav to manage navigation.
 *
 * Root tabs:
 *    - 0 -> PurposesListFragment
 *    - 1 -> PrivacyManagerFragment
 *    - 2 -> VendorDetailsFragment
 */
internal class PrivacyNavigationFragment : BasePrivacyFragment(), FragNavController.RootFragmentListener {

    override fun getLayoutId(): Int =
        R.layout.lr_privacy_manager_fragment_with_frame

    /**
     * Must match the size of the list built by `createRootFragments`.
     */
    override val numberOfRootFragments: Int
        get() = 3

    /**
     * Builds all three fragments anew on every call and returns the one at index; an index outside
     * 0..2 throws `IndexOutOfBoundsException`.
     */
    override fun getRootFragment(index: Int): Fragment {
        return createRootFragments()[index]
    }
    /**
     * Null until `onViewCreated` runs; until then the public methods do nothing, except
     * `pushPurposeDetails`, which defers its request.
     */
    private var navController: FragNavController? = null
    /**
     * Number of levels pushed above the purposes list; 0 means the list tab is showing.
     */
    private var stackDepth = 0
    /**
     * Holds at most one deferred request; a second call before initialization overwrites the
     * first.
     */
    private var pendingDetails: PurposeDetails? = null

    private data class PurposeDetails(
        val id: Int,
        val listOf: Int,
        val position: Int,
    )

    /**
     * Keyed by stack depth. Each entry holds the id, `listOf` and position shown at that depth;
     * `listOf` is null for vendor-details levels.
     */
    private val navPairs = mutableMapOf<Int, NavPairs>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initNavigation(savedInstanceState)
    }

    private fun initNavigation(savedInstanceState: Bundle?) {
        val controller = FragNavController(
            childFragmentManager,
            R.id.pmFrameContainer
        )
        navController = controller
        controller.apply {
            rootFragmentListener = this@PrivacyNavigationFragment
            defaultTransactionOptions = FragNavTransactionOptions.newBuilder().build()
            fragmentHideStrategy = 2

            // `UniqueTabHistoryStrategy` changes tabs through this callback, which routes back to
            // the same controller.
            val switch = object : FragNavSwitchController {
                override fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?) {
                    navController?.switchTab(index)
                }
            }
            navigationStrategy = UniqueTabHistoryStrategy(switch)
        }
        // Starts on tab 0, the purposes list, restoring controller state from `savedInstanceState`
        // when one is given.
        navController?.initialize(0, savedInstanceState)
        // Replayed only after `initialize`, so the tab switch inside `pushPurposeDetails` has a
        // working controller; that call also clears `pendingDetails`.
        pendingDetails?.let { d ->
            pushPurposeDetails(d.id, d.listOf, d.position)
        }
    }

    private fun createRootFragments(): List<Fragment> = listOf(
        PurposesListFragment(),
        PrivacyManagerFragment(),
        VendorDetailsFragment()
    )

    /**
     * Forwards the topic to the root fragment of the purposes list tab.
     */
    fun selectTopic(tabId: Int?) {
        // Reads the bottom fragment of tab 0's stack; if it is not a `PurposesListFragment`, the
        // call is dropped.
        val listFragment = navController?.getStack(
            0
        )?.get(0) as? PurposesListFragment
        listFragment?.applyVendorConsent(tabId)
    }

    /**
     * Forwards the purpose selection to the root fragment of the purposes list tab.
     */
    fun selectPurpose(tabId: Int?, purposeViewableType: Int?) {
        val listFragment = navController?.getStack(
            0
        )?.get(0) as? PurposesListFragment
        listFragment?.updateCategoryTurned(tabId, purposeViewableType)
    }

    /**
     * Switches to the vendor details tab and shows the given vendor.
     */
    fun pushDetail(tabId: Int, position: Int) {
        // The tab is switched before `currentFrag` is read, so the cast sees the vendor-details
        // fragment. For example, from depth 1 this push gives depth 2 with `navPairs[2] = (tabId,
        // null, position)`.
        navController?.switchTab(
            FragNavController.TAB3
        )
        stackDepth++
        navPairs[stackDepth] = NavPairs(tabId, null, position)

        (navController?.currentFrag as? VendorDetailsFragment)
            ?.showVendorDetails(tabId, position)
    }

    /**
     * Switches to the privacy manager tab and opens the details; before the
     * controller exists the request is kept and replayed on initialization.
     */
    fun pushPurposeDetails(id: Int, listOf: Int, position: Int) {
        if (navController != null) {
            navController?.switchTab(
                FragNavController.TAB2
            )
            stackDepth++
            navPairs[stackDepth] = NavPairs(id, listOf, position)
            (navController?.currentFrag as? PrivacyManagerFragment)
                ?.openDetails(id, listOf, position)
            // Cleared after a direct push so `initNavigation` cannot replay a stale request.
            pendingDetails = null
        } else {
            // The request is only stored; `stackDepth` and `navPairs` stay unchanged until it is
            // replayed.
            pendingDetails = PurposeDetails(
                id = id,
                listOf = listOf,
                position = position
            )
        }
    }

  /**
   * Steps back one level; returns false once the purposes list is reached.
   */
  fun popBack(): Boolean {
        // Trace from depth 3. The first pop goes to depth 2 on TAB3, shows `navPairs[2]` and drops
        // `navPairs[3]`. The next pop goes to depth 1 on TAB2, reopens `navPairs[1]` and drops
        // `navPairs[2]`. The last pop goes to depth 0 on TAB1 and returns false.
        return when {
            // `navPairs[1]` is left in place here; the next push to depth 1 overwrites it.
            stackDepth == 1 -> {
                stackDepth--
                navController?.switchTab(
                    FragNavController.TAB1
                )
                getPrivacyListener().onFragmentStateChanged(state = true)
                false
            }

            // The `stackDepth > 0` check keeps depth 0, which is even, out of this branch.
            stackDepth > 0 && stackDepth % 2 == 0 -> {
                stackDepth--
                navController?.switchTab(
                    FragNavController.TAB2
                )
                // Only the entry for the level being left is removed. The one just replayed stays
                // for the next return to this level.
                navPairs[stackDepth]?.let {
                    (navController?.currentFrag as? PrivacyManagerFragment)
                        ?.openDetails(
                            it.id ?: -1,
                            it.listOf,
                            it.position
                        )
                }
                navPairs.remove(stackDepth + 1)
                getPrivacyListener().onFragmentStateChanged(state = true)
                true
            }

            // Only odd depths above 1 reach here, because depth 1 is handled first.
            stackDepth % 2 == 1 -> {
                stackDepth--
                navController?.switchTab(
                    FragNavController.TAB3
                )
                // If no entry exists for the new depth, the tab still switches but no vendor is
                // shown.
                navPairs[stackDepth]?.let {
                    (navController?.currentFrag as? VendorDetailsFragment)
                        ?.showVendorDetails(it.id ?: -1, it.position)
                }
                navPairs.remove(stackDepth + 1)
                getPrivacyListener().onFragmentStateChanged(state = false)
                true
            }

            else -> false
        }
    }

    /**
     * Unlike `popBack`, this drops all levels at once and also clears the listener's first-layer
     * pending state.
     */
    fun reset() {
        stackDepth = 0
        navController?.switchTab(
            FragNavController.TAB1
        )
        getPrivacyListener().onFragmentStateChanged(state = true)
        navPairs.clear()
        getPrivacyListener().clearFirstLayerPending()
    }
}
