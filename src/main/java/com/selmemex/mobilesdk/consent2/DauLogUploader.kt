/*
 * Builds one daily-active-user log entry when the uploader is constructed and posts it on demand.
 * Construction reads the audit id, both consent strings and the GDPR flag from the preferences and
 * classifies consent through ConsentRatesHelper. It then writes the resulting accept/deny flags
 * back, so creating an instance already changes the preferences. uploadDauLog later sends that
 * same prebuilt entry, fires DAU_LOG_SENT on success and records the day.
 */
package com.selmemex.mobilesdk.consent2

import android.os.Build
import com.selmemex.mobilesdk.ConfigurationFetcher
import com.selmemex.mobilesdk.SelmeMexSdk
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.events.LREvent
import com.selmemex.mobilesdk.model.DauData
import com.selmemex.mobilesdk.model.DauLog
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.time.Clock
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import java.util.Calendar
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

internal class DauLogUploader(
    private val preferences: ConsentPreferences?,
    private val config: ConfigurationFetcher?,
    repo: PrivacyRepository?,
    private val vendorList: VendorList?
) {

    /**
     * Built once in the initializer, so repeated uploadDauLog calls send the same log id and
     * timestamp.
     */
    private val dauLog: DauLog = buildDauLog()

    private fun buildDauLog(): DauLog {
        val audienceUUID = preferences?.getAuditId() ?: ""
        val deviceModel = Build.MODEL
        val configVersion = config?.configuration?.configurationVersion?.toString() ?: ""
        val cmpId = config?.configuration?.appId ?: ""
        val tcString = preferences?.getTcString() ?: ""
        val selmeMexTcString = preferences?.getSdkTcString() ?: ""
        // gdprApplies stays null when preferences is null, which rules out GDPR_NOT_APPLIED.
        val gdprApplies = preferences?.getGdprApplies()

        // Passing true here means a stored gdprApplies of 0 yields GDPR_NOT_APPLIED, which
        // applyConsentFlags ignores.
        val consentType = ConsentRatesHelper.computeConsentRates(
            consentString = tcString,
            customConsentString = selmeMexTcString,
            vendorList = vendorList,
            config = config,
            gdprApplies = gdprApplies,
            isPreviouslyFilteredVendorListEmpty = true
        )
        // The redisplay policy reads the accept/deny flags set from this outcome.
        ConsentRatesHelper.applyConsentFlags(consentType, preferences)

        val sdkVersion = 1.toString()
        val timestamp = Clock.currentDate().time

        // Arguments are positional, so their order must match the DauData constructor.
        val dauData = DauData(
            audienceUUID,
            deviceModel,
            configVersion,
            "Android",
            consentType.toString(),
            cmpId,
            tcString,
            selmeMexTcString,
            sdkVersion,
            timestamp
        )

        // A fresh random UUID identifies each built log.
        return DauLog(
            UUID.randomUUID().toString(),
            dauData
        )
    }

    /**
     * Failures are logged and swallowed, never rethrown. The day is written to the preferences passed here,
     * not to the instance the log was built from.
     */
    suspend fun uploadDauLog(apiServices: ApiServices, preferences: ConsentPreferences?) {
        try {
            val response = apiServices.getLogsService().postDauLog(dauLog)
            if (response.isSuccessful) {
                logD(this, "DAU log upload success. Log data: ${dauLog.data}")
                logD(this, "DAU log upload success. Response data: $response")
                SelmeMexSdk.handleEvent(LREvent.DAU_LOG_SENT)
                // The day of year, from 1 to 366, is stored only when the log carries a non-empty
                // consent string; a failed upload stores nothing.
                if (dauLog.data.consentString.isNotEmpty()) {
                    preferences?.setDailyActiveUsers(Calendar.getInstance()[Calendar.DAY_OF_YEAR])
                }
            } else {
                logE(this, "DAU log upload fail. Log data: $dauLog")
                logE(this, "DAU log upload fail. Status code: ${response.code()}")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so the generic catch below cannot swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            logE(this, "DAU log upload fail. Log data: $dauLog")
            logE(this, "DAU log upload fail. Response data: ${e.message}")
        }
    }
}
