/*
 * Rebuilds the expandable list's expanded-group flags from the Category models, so the list opens
 * exactly the groups whose categories are marked expanded.
 */
package com.selmemex.mobilesdk.categoryview

import com.selmemex.mobilesdk.model.Category
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

abstract class BaseCategoryAdapter<GVH : GroupViewHolder?, CVH : ChildViewHolder?>
    (groups: List<out ExpandableGroup<*>>) :
    ExpandableRecyclerViewAdapter<GVH, CVH>(groups) {

    // Copies each category's expanded flag into the adapter's expanded groups.
    fun saveExpandedState() {
        // A fresh array sized to the current group list replaces the old flags; every group must
        // be a Category, or the cast below throws ClassCastException.
        expandableList.expandedGroupIndexes = BooleanArray(groups.size)
        for (i in 0 until groups.size) {
            expandableList.expandedGroupIndexes[i] = (groups[i] as Category).isExpanded
        }
    }

}
