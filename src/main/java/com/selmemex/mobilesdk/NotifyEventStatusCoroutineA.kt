/*
 * Passes true with the SDK database and preferences to EventStatusListenerCommandHandler.notify.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler

suspend fun SelmeMexSdk.notifyEventStatusCoroutineA() {
    EventStatusListenerCommandHandler.notify(
        true, database,
        preferences
    )
}
