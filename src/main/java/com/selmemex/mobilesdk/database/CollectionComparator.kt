package com.selmemex.mobilesdk.database

/**
 * Returns true only when this collection has an element missing from [other]
 * and [other] also has an element missing from this collection.
 */
internal fun <T> Collection<T>.compareLists(other: Collection<T>): Boolean {
    //Equal collections are not reported as changed
    if (this == other) return false

    //Check if any of the elements of this collection are not present in other
    if (asSequence().map { other.contains(it) }.contains(false)) {
        // Example: this [1,2], other [2,3] leaves [3], giving true. [1,2] against [1,2,3] never
        // gets here and gives false.
        val list3: MutableList<T> = ArrayList()
        list3.addAll(other)
        list3.removeAll(this)

        if (list3.isEmpty()) return false
        return true
    }

    return false
}
