/*
 * Keeps one shared registry of TCF data callbacks, keyed by generated listener ids. addListener
 * builds consent storage and a repository from the passed context, reads the current TC data,
 * gives it a new id, stores the callback and answers it at once. removeListener drops a registered
 * id and reports the outcome. notify re-reads TC data for every registered listener and delivers
 * it under that listener's id. Because the map lives in the companion object, every handler
 * instance shares the same registry.
 */
package com.selmemex.mobilesdk.model.tcfcommands

import android.content.Context
import androidx.preference.PreferenceManager
import com.selmemex.mobilesdk.SelmeMexSdk
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.RemoveListenerCallback
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.TcDataCallback
import com.selmemex.mobilesdk.util.UuidGenerator
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import java.util.concurrent.ConcurrentHashMap

class EventStatusListenerCommandHandler {

    /**
     * A version above 2 or a callback that is not a TcDataCallback is only logged, and no callback
     * is invoked.
     */
    suspend fun addListener(version: Int, callback: Any?, context: Any?) {
        if (version > 2) {
            logE(this, "__tcfapi: version is not supported.")
            return
        }
        if (callback !is TcDataCallback) {
            logE(this, "__tcfapi: getTCFData unexpected callback type.")
            return
        }
        // Storage and repository exist only when SelmeMexSdk.appContext is set; otherwise the
        // callback receives null with success false.
        val storage = if (SelmeMexSdk.appContext != null)
            ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(context as? Context))
        else null
        val repository =
            if (SelmeMexSdk.appContext != null) PrivacyRepository(context as Context)
            else null
        if (storage == null || repository == null) {
            callback.onTcData(null, false)
            logE(this, "Unable to access local storage.")
            return
        }
        val data = TCDataHandler().getTcData(repository, storage)
        if (data == null) {
            callback.onTcData(null, false)
            return
        }
        // The callback is registered only after data is found, so a failed lookup leaves nothing
        // in the map; the caller reads this id from the data to pass to removeListener later.
        data?.listenerId = UuidGenerator.generate()

        callbackList[data?.listenerId!!] = callback
        callback.onTcData(data, true)
    }

    /**
     * Success requires a String id that is still in the map, so removing the same id a second time
     * answers false.
     */
    fun removeListener(version: Int, callback: Any?, listenerId: Any?) {
        if (version > 2) {
            logE(this, "__tcfapi: version no supported.")
            return
        }
        if (callback !is RemoveListenerCallback) {
            logE(this, "__tcfapi: removeEventListener unexpected callback type.")
            return
        }
        if (listenerId !is String) {
            callback.onRemoveListener(false)
            logE(this, "__tcfapi: key for event listener is null.")
            return
        }
        if (!callbackList.containsKey(listenerId)) {
            callback.onRemoveListener(false)
            logE(this, "__tcfapi: callback with passed id doesn't exist.")
            return
        }
        callbackList.remove(listenerId)
        callback.onRemoveListener(true)
    }

    companion object {
        /**
         * ConcurrentHashMap lets adds, removals and notify's iteration run on different threads
         * without a ConcurrentModificationException.
         */
        private var callbackList: MutableMap<String, TcDataCallback> = ConcurrentHashMap()
        internal suspend fun notify(
            eventStatus: Boolean,
            privacyRepository: PrivacyRepository?,
            consentPreferences: ConsentPreferences?
        ) {
            // If either source is missing, no listener is notified.
            privacyRepository ?: return
            consentPreferences ?: return
            logD(this, "__tcfapi: Event happened, callbacks notified")
            if (eventStatus) {
                callbackList.forEach {
                    val key = it.key
                    val value = it.value
                    // Data is fetched per listener, so setting listenerId affects only that
                    // listener's copy; a null result is sent as failure, but the listener stays
                    // registered.
                    val tcData = TCDataHandler().getTcData(privacyRepository, consentPreferences)
                    tcData?.listenerId = key
                    value.onTcData(tcData, tcData != null)
                }
            }
        }
    }

}
