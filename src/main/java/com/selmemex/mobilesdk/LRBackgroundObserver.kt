/*
 * Observes a lifecycle and silently refreshes SDK data each time that lifecycle starts.
 */
package com.selmemex.mobilesdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

internal class LRBackgroundObserver : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        SelmeMexSdk.apply {
            // The refresh is skipped until the SDK is ready and whenever its consent UI is
            // presented.
            if (isReady && !isUiPresented) updateDataSilently()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
    }
}
