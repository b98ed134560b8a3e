/*
 * Builds and uploads one consent audit-log record. send uses the given logData, or calls
 * buildLogData when it is null. buildLogData reads the stored TC string and custom string, parses
 * the TC string into consent data, and adds configuration and device fields. The record is posted
 * under a fresh UUID; after a non-success status or any exception other than cancellation, it is
 * inserted into the repository instead.
 */
package com.selmemex.mobilesdk.consent2

import android.os.Build
import com.selmemex.mobilesdk.ConfigurationFetcher
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.model.AuditLog
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.LogData
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.time.Clock
import com.selmemex.mobilesdk.util.ConsentDataMapper
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one audit log record. With no logData, the record is built from the stored consent
 * strings and the configuration. A record that cannot be sent is stored in the repository, which
 * sends stored records again later (PrivacyRepository.sendLogs).
 */
internal class EventLogRequest(
    private val logData: LogData?,
    private val preferences: ConsentPreferences?,
    private val configurationFetcher: ConfigurationFetcher?,
    private val repository: PrivacyRepository?,
    private val vendorList: VendorList?,
    private val origin: EventOrigin?,
) {

    private fun buildLogData(): LogData {
        // A null preferences object or a null string becomes the empty string, which skips
        // parsing.
        val tcString = preferences?.getTcString().orEmpty()
        // A TC string that fails to parse is logged, and the record is still built with null
        // consentData.
        val consentData = try {
            if (tcString.isEmpty()) null
            else ConsentDataMapper.createTcStringDataRequest(ConsentStringParser().parse(tcString))
        } catch (e: Exception) {
            logE(this, "Consent string could not be read for the audit log: ${e.message}")
            null
        }
        // configVersion and appId are null when configurationFetcher or its configuration is null;
        // eventOrigin is the enum name, or null when origin is null.
        return LogData(
            auditId = preferences?.getAuditId().orEmpty(),
            deviceType = Build.MODEL,
            consentData = consentData,
            configVersion = configurationFetcher?.configuration?.configurationVersion,
            osFamily = "Android",
            consentString = tcString,
            customConsentString = preferences?.getSdkTcString().orEmpty(),
            libraryVersion = "1",
            eventOrigin = origin?.name,
            appId = configurationFetcher?.configuration?.appId,
            eventName = EVENT_NAME,
            timestamp = Clock.currentDate().time,
        )
    }

    suspend fun send(apiServices: ApiServices) {
        // A record built here reads the consent strings as they are at send time.
        val data = logData ?: buildLogData()
        try {
            // A new UUID on every call, so a record sent again later goes out under a different
            // AuditLog id.
            val response = apiServices.getLogsService().postAuditLog(AuditLog(UUID.randomUUID().toString(), data))
            // isSuccessful is true for 2xx status codes only.
            if (response.isSuccessful) {
                logD(this, "Audit log sent.")
                return
            }
            logE(this, "Audit log upload fail. Status code: ${response.code()}")
        } catch (e: CancellationException) {
            // Rethrown so the coroutine cancels properly; a cancelled send is neither logged as a
            // failure nor stored.
            throw e
        } catch (e: Exception) {
            logE(this, "Audit log upload fail: ${e.message}")
        }
        // Reached only after a non-2xx status or a caught exception; nothing is stored when
        // repository is null.
        repository?.insertLog(data)
    }

    private companion object {
        const val EVENT_NAME = "consentUpdated"
    }
}
