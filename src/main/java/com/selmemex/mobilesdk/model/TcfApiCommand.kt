package com.selmemex.mobilesdk.model

/**
 * TCF __tcfapi commands the SDK answers.
 */
enum class TcfApiCommand(val commandName: String) {
    PING("ping"),
    GET_TC_DATA("getTCData"),
    ADD_EVENT_LISTENER("addEventListener"),
    REMOVE_EVENT_LISTENER("removeEventListener"),
}
