/*
 * Hands true, the SDK database and preferences to EventStatusListenerCommandHandler.notify.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler

suspend fun SelmeMexSdk.notifyEventStatusCoroutineC() {
    EventStatusListenerCommandHandler.notify(
        true, database,
        preferences
    )
}
