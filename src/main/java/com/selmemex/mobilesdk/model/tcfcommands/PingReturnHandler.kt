/*
 * Answers a TCF ping command by building a PingReturn snapshot from stored consent preferences,
 * the privacy repository and global SDK state, then handing it to the caller's callback.
 * executeCommand wraps the context into both stores, rejects a callback of the wrong type, and
 * runs getPingReturn on a background coroutine.
 */
package com.selmemex.mobilesdk.model.tcfcommands

import android.content.Context
import androidx.preference.PreferenceManager
import com.selmemex.mobilesdk.ErrorLogger
import com.selmemex.mobilesdk.SelmeMexSdk
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.PingReturnCallback
import com.selmemex.mobilesdk.util.logE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PingReturnHandler {
    fun executeCommand(param: Any?, context: Context?) {
        // With a null context both stores stay null, so every value read from them in the ping
        // comes back null and gdprApplies comes back false.
        val consentPreferences = context?.let {
            ConsentPreferences(
                PreferenceManager.getDefaultSharedPreferences(
                    it.applicationContext
                )
            )
        }
        val privacyRepository = context?.let {
            PrivacyRepository(it.applicationContext)
        }

        val callback: PingReturnCallback? = param as? PingReturnCallback
        if (callback == null) {
            logE(
                this,
                "__tcfapi: pingReturn unexpected callback type."
            )
            return
        }
        // The callback fires on a Default dispatcher thread, so callers needing the main thread
        // must switch to it themselves.
        CoroutineScope(Dispatchers.Default).launch {
            val pingReturn =
                getPingReturn(privacyRepository, consentPreferences)
            callback.onPingReturn(pingReturn)
        }
    }

    internal suspend fun getPingReturn(
        privacyRepository: PrivacyRepository?,
        consentPreferences: ConsentPreferences?
    ) =
        PingReturn(
            (consentPreferences?.getGdprApplies() == 1),
            (SelmeMexSdk.sdkState == ErrorLogger.LOADED.name),
            SelmeMexSdk.sdkState,
            SelmeMexSdk.uiState,
            2.toString(),
            consentPreferences?.getCmpSdkVersion(),
            consentPreferences?.getCmpSdkId(),
            privacyRepository?.getVendorListVersion(),
            consentPreferences?.getPolicyVersion()
        )
}
