package com.selmemex.mobilesdk.privacymanager

/**
 * What the pages of the privacy manager tell its screen (ParentHomeScreen) about navigation.
 */
interface HomeScreenListener {
    /** A page inside the preferences tab changed; true when it is the purposes side. */
    fun onFragmentStateChanged(state: Boolean)

    /** A topic or notice item was chosen: open its details (id, list type, position) in the preferences tab. */
    fun onPreferenceSelected(id: Int, type: Int, position: Int)

    /** The purposes side went back to its list: no inner page is left to go back to. */
    fun clearFirstLayerPending()

    /** The vendors side went back to its list. */
    fun clearSecondLayerPending()
}
