/*
 * Revokes all consent with the manager as origin, and DenyAllCallback handles completion.
 */
package com.selmemex.mobilesdk.ui.activity

import com.selmemex.mobilesdk.SelmeMexSdk
import com.selmemex.mobilesdk.model.EventOrigin

internal fun denyAllCoroutine() {
    SelmeMexSdk.revokeAll(DenyAllCallback(), EventOrigin.MANAGER)
}
