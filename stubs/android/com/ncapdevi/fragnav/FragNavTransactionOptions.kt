// Stand-in for com.ncapdevi:frag-nav (not on Maven Central): transaction options (none are read yet).
package com.ncapdevi.fragnav

/**
 * Options for one FragNavController transaction. The callers only build the default options, so
 * there is nothing to configure.
 */
class FragNavTransactionOptions private constructor() {

    class Builder {
        fun build(): FragNavTransactionOptions = FragNavTransactionOptions()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
