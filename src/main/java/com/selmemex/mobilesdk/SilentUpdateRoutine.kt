package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.util.logW
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background routine that refreshes the global vendor list and SDK state without showing any UI.
 *
 * Runs on the IO dispatcher: the vendor list fetch and the state refresh run in parallel;
 * translations and vendor lists are updated only when the previous step succeeded, and
 * the remaining follow-up tasks are launched afterwards. Failures are only logged.
 *
 * @receiver Coroutine scope used for logging a failed update.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun CoroutineScope.silentUpdateRoutine() {
    try {
        withContext(Dispatchers.IO) {
            val vendorUpdate = async { SelmeMexSdk.fetchGlobalVendorList() }
            val gdprUpdate = async { refreshSdkState() }
            /* wait until both parallel tasks are done */
            val vendorListUpdated = vendorUpdate.await()
            // Awaited even though its result is unused, so that a failure in the state refresh is
            // rethrown here and reaches the catch.
            gdprUpdate.await()

            // The configuration is sent and translations are loaded only when the fetch returned
            // true; false or null skips both.
            val vendorSaved = if (vendorListUpdated == true) {
                launch(Dispatchers.Default) { sendConfiguration() }
                val sdk = SelmeMexSdk
                sdk.vendorListRepository?.loadTranslations(sdk.configService?.configuration, sdk.resolveLanguage())
            } else {
                null
            }
            /* vendor lists are refreshed only when the translations were loaded */
            if (vendorSaved == true) {
                val sdk = SelmeMexSdk
                sdk.globalVendorService?.refreshVendorLists(sdk.configService?.configuration, sdk.vendorListRepository?.getVendorLists())
            }
            // These run whether or not the vendor list changed. withContext returns only after
            // these launched children finish.
            launch { sendStoredLogs() }
            launch { flushIfEnabled() }
        }
    } catch (e: Exception) {
        logW("Silent update failed: ${e.localizedMessage}")
    }
}
