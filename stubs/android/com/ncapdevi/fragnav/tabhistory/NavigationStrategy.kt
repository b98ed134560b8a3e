// Stand-in for com.ncapdevi:frag-nav (not on Maven Central): what popFragment does at a tab root.
package com.ncapdevi.fragnav.tabhistory

import com.ncapdevi.fragnav.FragNavSwitchController

/**
 * Without a tab history, popFragment at a tab root does nothing and returns false.
 */
open class NavigationStrategy {
    /** Called after the controller has shown tab [index]. */
    internal open fun onTabSwitched(index: Int) {}

    /** Called by popFragment at a tab root; true when it went back to another tab. */
    internal open fun popTab(currentIndex: Int): Boolean = false
}

/**
 * Remembers the visited tabs, each once (a revisited tab moves to the end). popFragment at a tab
 * root goes back to the tab visited before the current one, through [fragNavSwitchController].
 */
class UniqueTabHistoryStrategy(val fragNavSwitchController: FragNavSwitchController) : NavigationStrategy() {
    private val history = ArrayList<Int>()

    override fun onTabSwitched(index: Int) {
        history.remove(index)
        history.add(index)
    }

    override fun popTab(currentIndex: Int): Boolean {
        history.remove(currentIndex)
        val previous = history.lastOrNull() ?: return false
        fragNavSwitchController.switchTab(previous, null)
        return true
    }
}
