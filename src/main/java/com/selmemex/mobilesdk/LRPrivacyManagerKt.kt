/*
 * Routes TCF API calls to handlers by command name. TC data requests and listener registration run
 * on new background coroutines, while ping and listener removal run on the caller's thread. One
 * event-listener handler is shared across calls, so a removal reaches listeners registered
 * earlier.
 */
package com.selmemex.mobilesdk

import androidx.annotation.Keep
import com.selmemex.mobilesdk.model.TcfApiCommand
import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler
import com.selmemex.mobilesdk.model.tcfcommands.PingReturnHandler
import com.selmemex.mobilesdk.model.tcfcommands.TCDataHandler
import com.selmemex.mobilesdk.util.logE
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val eventStatusListenerHandler = EventStatusListenerCommandHandler()

internal fun getEventStatusListenerHandler() = eventStatusListenerHandler

/**
 * Entry point for TCF API commands (API version 2 only).
 * No type checking, use Any
 */
@Keep @Suppress("unused")
fun __tcfapi(command: String, apiVersion: Int, data: Any?, listener: Any?) {
    // Any API version other than 2 is logged and ignored, and no listener is invoked.
    if (apiVersion != 2) {
        logE(Logger.getLogger("__tcfapi"), "__tcfapi Unknown apiVersion.")
        return
    }

    when (command) {
        TcfApiCommand.GET_TC_DATA.commandName -> {
            // Each call creates a new scope that is not stored, so nothing can cancel the launched
            // work.
            CoroutineScope(Dispatchers.Default).launch {
                TCDataHandler().executeCommand(data, listener, SelmeMexSdk.appContext)
            }
        }
        TcfApiCommand.PING.commandName -> {
            PingReturnHandler().executeCommand(data, SelmeMexSdk.appContext)
        }
        TcfApiCommand.ADD_EVENT_LISTENER.commandName -> {
            CoroutineScope(Dispatchers.Default).launch {
                // The listener argument is not passed here; the handler receives only apiVersion,
                // data and the app context.
                getEventStatusListenerHandler()
                    .addListener(apiVersion, data, SelmeMexSdk.appContext)
            }
        }
        TcfApiCommand.REMOVE_EVENT_LISTENER.commandName -> {
            getEventStatusListenerHandler()
                .removeListener(apiVersion, data, listener)
        }
        else -> logE(Logger.getLogger("__tcfapi"), "__tcfapi Unknown command.")
    }
}
