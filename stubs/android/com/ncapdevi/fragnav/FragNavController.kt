// Stand-in for com.ncapdevi:frag-nav (not on Maven Central): one fragment stack per tab in a container.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ncapdevi.fragnav.tabhistory.NavigationStrategy

/**
 * Keeps one stack of fragments per tab and shows the top of the current tab in [containerId].
 * The root of each tab comes from [rootFragmentListener] the first time the tab is shown. On a tab
 * switch the fragment that was showing is hidden (strategies [HIDE] and
 * [DETACH_ON_NAVIGATE_HIDE_ON_SWITCH]), detached ([DETACH]) or removed ([REMOVE]).
 */
class FragNavController(
    private val fragmentManager: FragmentManager,
    private val containerId: Int
) {
    interface RootFragmentListener {
        val numberOfRootFragments: Int
        fun getRootFragment(index: Int): Fragment
    }

    var rootFragmentListener: RootFragmentListener? = null
    var defaultTransactionOptions: FragNavTransactionOptions? = null
    var fragmentHideStrategy: Int = DETACH
    var navigationStrategy: NavigationStrategy = NavigationStrategy()

    private val stacks = ArrayList<MutableList<Fragment>>()
    private var tagCount = 0

    /** Index of the tab shown, or [NO_TAB] before initialize. */
    var currentStackIndex: Int = NO_TAB
        private set

    /** The fragment on top of the current tab. */
    val currentFrag: Fragment?
        get() = stacks.getOrNull(currentStackIndex)?.lastOrNull()

    /** The fragments of tab [index], root first; null for an unknown tab. */
    fun getStack(index: Int): List<Fragment>? = stacks.getOrNull(index)

    /**
     * Sets up one empty stack per root fragment and shows tab [index]. Fragments a recreated
     * activity or fragment restored into the container are removed first: the tabs start afresh.
     */
    fun initialize(index: Int, savedInstanceState: Bundle?) {
        val count = rootFragmentListener?.numberOfRootFragments
            ?: throw IllegalStateException("A RootFragmentListener must be set before initialize")
        stacks.clear()
        repeat(count) { stacks.add(ArrayList()) }
        currentStackIndex = NO_TAB
        if (savedInstanceState != null) {
            val restored = fragmentManager.fragments.filter { it.id == containerId }
            if (restored.isNotEmpty()) {
                val transaction = fragmentManager.beginTransaction()
                restored.forEach { transaction.remove(it) }
                commit(transaction)
            }
        }
        switchTab(index)
    }

    /** Shows the top fragment of tab [index], creating the tab's root the first time. */
    fun switchTab(index: Int) {
        require(index in stacks.indices) { "Tab index $index is not a root fragment index" }
        if (index == currentStackIndex) return
        val transaction = fragmentManager.beginTransaction()
        currentFrag?.let { leaveFragment(transaction, it) }
        val stack = stacks[index]
        if (stack.isEmpty()) {
            val root = rootFragmentListener!!.getRootFragment(index)
            stack.add(root)
            addFragment(transaction, root)
        } else {
            enterFragment(transaction, stack.last())
        }
        currentStackIndex = index
        commit(transaction)
        navigationStrategy.onTabSwitched(index)
    }

    /**
     * Pops the top fragment of the current tab and shows the one beneath. At a tab root the
     * navigation strategy decides (a tab history goes back to the previous tab); returns false
     * when nothing changed.
     */
    fun popFragment(): Boolean {
        val stack = stacks.getOrNull(currentStackIndex) ?: return false
        if (stack.size <= 1) return navigationStrategy.popTab(currentStackIndex)
        val transaction = fragmentManager.beginTransaction()
        transaction.remove(stack.removeAt(stack.size - 1))
        enterFragment(transaction, stack.last())
        commit(transaction)
        return true
    }

    private fun addFragment(transaction: FragmentTransaction, fragment: Fragment) {
        transaction.add(containerId, fragment, "${fragment.javaClass.name}${++tagCount}")
    }

    private fun leaveFragment(transaction: FragmentTransaction, fragment: Fragment) {
        when (fragmentHideStrategy) {
            HIDE, DETACH_ON_NAVIGATE_HIDE_ON_SWITCH -> transaction.hide(fragment)
            REMOVE -> transaction.remove(fragment)
            else -> transaction.detach(fragment)
        }
    }

    private fun enterFragment(transaction: FragmentTransaction, fragment: Fragment) {
        when {
            fragment.isDetached -> transaction.attach(fragment)
            fragment.isAdded -> transaction.show(fragment)
            else -> addFragment(transaction, fragment)
        }
    }

    /**
     * Runs the transaction at once, so callers can use currentFrag's view straight after a switch;
     * when the manager is busy with its own transactions it is queued instead.
     */
    private fun commit(transaction: FragmentTransaction) {
        try {
            transaction.commitNowAllowingStateLoss()
        } catch (e: IllegalStateException) {
            transaction.commitAllowingStateLoss()
        }
    }

    companion object {
        const val NO_TAB = -1
        const val TAB1 = 0
        const val TAB2 = 1
        const val TAB3 = 2

        const val DETACH = 0
        const val HIDE = 1
        const val DETACH_ON_NAVIGATE_HIDE_ON_SWITCH = 2
        const val REMOVE = 3
    }
}
