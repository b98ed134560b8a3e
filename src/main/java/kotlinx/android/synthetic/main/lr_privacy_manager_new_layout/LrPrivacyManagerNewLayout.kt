// View accessors for layout lr_privacy_manager_new_layout, as the Kotlin Android Extensions
// plugin generated them (the plugin is not part of this build).
package kotlinx.android.synthetic.main.lr_privacy_manager_new_layout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

val Fragment.pmNewList: RecyclerView
    get() = requireView().findViewById(R.id.pmNewList)

val Fragment.pmPurposeDetailsParentLayout: ConstraintLayout
    get() = requireView().findViewById(R.id.pmPurposeDetailsParentLayout)
