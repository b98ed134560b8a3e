/*
 * A named group with a drawable icon, extending the expandable RecyclerView library's
 * ExpandableGroup with name as the group title and childItems as its children, plus optional
 * notices, flags and nested Category values in stackDetailsList.
 */
package com.selmemex.mobilesdk.model

import androidx.annotation.DrawableRes
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

data class Category(val name: String,
                             @DrawableRes val iconResource: Int,
                             val childItems: MutableList<Description>,
                             val noticeList: MutableList<ConsentNotice> = mutableListOf(),
                             val isAudit : Boolean = false,
                             val isExpanded : Boolean = false,
                             val isStack : Boolean = false,
                             val stackDetailsList : MutableList<Category> = mutableListOf()) : ExpandableGroup<Description>(name, childItems)
