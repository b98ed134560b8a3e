// View accessors for layout lr_privacy_manager_fragment_vendors_list, as the Kotlin Android
// Extensions plugin generated them (the plugin is not part of this build).
package kotlinx.android.synthetic.main.lr_privacy_manager_fragment_vendors_list

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R

val Fragment.pmVlParentLayout: ConstraintLayout
    get() = requireView().findViewById(R.id.pmVlParentLayout)

val Fragment.pmVlRecyclerView: RecyclerView
    get() = requireView().findViewById(R.id.pmVlRecyclerView)

/** The consent-all link sits in the list's publisher row, so it is null until that row is laid out. */
val Fragment.pmVlConsentAllTv: TextView?
    get() = view?.findViewById(R.id.pmVlConsentAllTv)
