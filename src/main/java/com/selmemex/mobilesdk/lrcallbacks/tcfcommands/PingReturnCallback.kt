/*
 * Callback receiving the non-null result of a TCF ping command.
 */
package com.selmemex.mobilesdk.lrcallbacks.tcfcommands

import com.selmemex.mobilesdk.model.tcfcommands.PingReturn

interface PingReturnCallback {
    fun onPingReturn(pingReturn: PingReturn)
}
