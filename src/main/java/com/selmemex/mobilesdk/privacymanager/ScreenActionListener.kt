package com.selmemex.mobilesdk.privacymanager

/**
 * Item clicks in the preferences tab that open an inner page.
 */
interface ScreenActionListener {
    /** Open the details of a purpose or feature: (id, list type, position). */
    fun onFirstLayerPageChanged(id: Int, type: Int, position: Int)

    /** Open the details of a vendor (or the publisher, id -5): (id, position). */
    fun onSecondLayerPageChanged(id: Int, position: Int)
}
