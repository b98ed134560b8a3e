/*
 * Calls EventStatusListenerCommandHandler.notify with true, the SDK database and preferences.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler

suspend fun SelmeMexSdk.notifyEventStatusCoroutineB() {
    EventStatusListenerCommandHandler.notify(
        true, database,
        preferences
    )
}
