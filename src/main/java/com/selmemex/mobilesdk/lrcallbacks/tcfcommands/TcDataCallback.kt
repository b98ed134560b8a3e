/*
 * Callback delivering nullable TC data together with a success flag.
 */
package com.selmemex.mobilesdk.lrcallbacks.tcfcommands

import com.selmemex.mobilesdk.model.tcfcommands.TCData

interface TcDataCallback {
    fun onTcData(tcData: TCData?, success: Boolean)
}
