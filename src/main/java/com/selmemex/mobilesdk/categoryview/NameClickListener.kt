/*
 * Forwards a tap on a category row to the adapter's listener as onItemClicked, passing the
 * position captured at bind time with the category's type and id.
 */
package com.selmemex.mobilesdk.categoryview

import android.view.View
import com.selmemex.mobilesdk.model.SwitchCategory

class NameClickListener(
    private val category: SwitchCategory,
    private val adapter: SwitchCategoryAdapter,
    holder: SwitchCategoryAdapter.SwitchViewHolder,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.listener.onItemClicked(
            position,
            category.type,
            category.id
        )
    }

}
