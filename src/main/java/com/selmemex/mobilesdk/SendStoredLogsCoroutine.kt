/*
 * Sends the logs stored in the SdkCore database, doing nothing when it is null.
 */
package com.selmemex.mobilesdk

internal suspend fun sendStoredLogs() {
    SdkCore.database?.sendLogs()
}
