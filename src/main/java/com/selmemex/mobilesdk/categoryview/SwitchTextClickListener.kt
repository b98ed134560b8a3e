/*
 * Forwards a tap on a row's status label to onItemClicked with the bind-time position, type and
 * id, the same call a row tap makes through NameClickListener.
 */
package com.selmemex.mobilesdk.categoryview

import android.view.View
import com.selmemex.mobilesdk.model.SwitchCategory

class SwitchTextClickListener(
    private val category: SwitchCategory,
    private val adapter: SwitchCategoryAdapter,
    holder: SwitchCategoryAdapter.SwitchViewHolder,
    private val position: Int
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        adapter.listener.onItemClicked(
            position,
            category.type,
            category.id
        )
    }
}
