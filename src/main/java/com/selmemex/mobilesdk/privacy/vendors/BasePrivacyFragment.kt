/*
 * Base for the privacy pages. onAttach keeps the host context as a HomeScreenListener and a
 * ScreenActionListener when it implements them. onCreateView inflates the subclass's layout and
 * makes its root take every touch. The getters return those kept host objects under several job
 * names. The fields are lateinit, so a getter called before attach, or when the host lacks that
 * interface, throws UninitializedPropertyAccessException.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.selmemex.mobilesdk.privacymanager.HomeScreenListener
import com.selmemex.mobilesdk.privacymanager.ScreenActionListener
import com.selmemex.mobilesdk.viewextensions.inflate

abstract class BasePrivacyFragment : Fragment() {
    @LayoutRes
    abstract fun getLayoutId(): Int

    /**
     * Set in onAttach only when the host context implements ScreenActionListener; otherwise it
     * stays uninitialized for the life of the fragment.
     */
    protected lateinit var purposeVendorCallback: ScreenActionListener

    /**
     * Assigned the same way, when the host context implements HomeScreenListener.
     */
    protected lateinit var homeScreenCallback: HomeScreenListener

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is HomeScreenListener) {
            homeScreenCallback = context
        }

        if (context is ScreenActionListener) {
            purposeVendorCallback = context
        }
    }

    /**
     * A null container gives no view at all, so the fragment shows nothing.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = container?.inflate(getLayoutId()).apply {
        // Touches on the page's background end here instead of reaching views behind it.
        this?.setOnTouchListener(ConsumeTouchListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // The host's listeners, by the job the pages use them for.
    fun getPrivacyListener(): HomeScreenListener = homeScreenCallback

    fun getNavigationListener(): HomeScreenListener = homeScreenCallback

    fun getConsentListener(): HomeScreenListener = homeScreenCallback

    fun getScreenActionListener(): ScreenActionListener = purposeVendorCallback

    fun getCategoryClickListener(): ScreenActionListener = purposeVendorCallback

    fun getNavigator(): ScreenActionListener = purposeVendorCallback

    /** Drops whatever a page keeps between views; nothing by default. */
    open fun clearCache() {
    }
}
