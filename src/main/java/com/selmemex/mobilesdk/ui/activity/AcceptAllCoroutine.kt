/*
 * Gives consent with the manager as origin, and AcceptAllCallback handles completion.
 */
package com.selmemex.mobilesdk.ui.activity

import com.selmemex.mobilesdk.SelmeMexSdk
import com.selmemex.mobilesdk.model.EventOrigin

internal fun acceptAllCoroutine() {
    SelmeMexSdk.giveConsentNoData(AcceptAllCallback(), EventOrigin.MANAGER)
}
