// Stand-in for com.ncapdevi:frag-nav (not on Maven Central): how a tab-history strategy switches tabs.
package com.ncapdevi.fragnav

interface FragNavSwitchController {
    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?)
}
