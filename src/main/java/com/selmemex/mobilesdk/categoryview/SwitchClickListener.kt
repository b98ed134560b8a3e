/*
 * Forwards a tap on a row's switch to the adapter's listener as onSwitchToggled, with the
 * bind-time position and the category's type and id; no checked state is passed along.
 */
package com.selmemex.mobilesdk.categoryview

import android.view.View
import com.selmemex.mobilesdk.model.SwitchCategory

class SwitchClickListener(
    private val category: SwitchCategory,
    private val adapter: SwitchCategoryAdapter,
    holder: SwitchCategoryAdapter.SwitchViewHolder,
    private val position: Int
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        adapter.listener.onSwitchToggled(
            position,
            category.type,
            category.id
        )
    }

}
