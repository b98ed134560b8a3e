/*
 * Suspends on SdkCore.fetchConfiguration and adds no handling of its own.
 */
package com.selmemex.mobilesdk

internal suspend fun refreshSdkState() {
    SdkCore.fetchConfiguration()
}
