/*
 * Keeps two data sets behind the SDK's database DAOs: a cached vendor list with its purposes,
 * features, special purposes, special features, vendors and stacks, and a queue of stored log
 * records. Saving a vendor list clears and refills each table, and reading rebuilds a VendorList
 * from the one stored row plus every child table, passing items other than vendors and the list
 * row itself through getTranslated when language is not "en". Logs are inserted one at a time,
 * pruned by age, and flushed by removing each record and handing it to an EventLogRequest.
 */
package com.selmemex.mobilesdk.database

import android.content.Context
import androidx.preference.PreferenceManager
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.consent2.EventLogRequest
import com.selmemex.mobilesdk.model.Feature
import com.selmemex.mobilesdk.model.LogData
import com.selmemex.mobilesdk.model.Purpose
import com.selmemex.mobilesdk.model.SpecialFeature
import com.selmemex.mobilesdk.model.SpecialPurpose
import com.selmemex.mobilesdk.model.Stack
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.time.Clock
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import kotlin.coroutines.cancellation.CancellationException

internal class PrivacyRepository(context: Context) {

    /**
     * Nullable handle: reads that use !! throw NullPointerException when it is null, while
     * deleteLog and storeVendorList quietly do nothing.
     */
    private var database: LRPrivacyManagerDatabase? = LRPrivacyManagerDatabase.getDatabase(context)
    /**
     * Passed into every EventLogRequest built in deleteLogs.
     */
    private var preferences: ConsentPreferences =
        ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(context))

    // Hardcoded application language; any other value makes the getters return translated items
    private var language = "en"

    /**
     * Vendors come back as stored, whatever the language.
     */
    private suspend fun getVendors(): MutableList<Vendor> {
        return database!!.vendorDao().getAll()
    }

    private suspend fun getFeatures(): MutableList<Feature> {
        val features = database!!.featureDao().getAllFeatures()
        // With "en" the DAO's own list is returned unchanged; otherwise a new list of
        // getTranslated results is built.
        return if (language != "en") {
            features.map {
                it.getTranslated(language)
            }.toMutableList()
        } else {
            features
        }

    }

    private suspend fun getPurposes(): MutableList<Purpose> {
        val purposes = database!!.purposeDao().getAllPurposes()
        return if (language != "en") {
            purposes.map {
                it.getTranslated(language)
            }.toMutableList()
        } else {
            purposes
        }
    }

    private suspend fun getSpecialFeatures(): MutableList<SpecialFeature> {
        val specialFeatures = database!!.specialFeatureDao().getAllSpecialFeatures()
        return if (language != "en") {
            specialFeatures.map {
                it.getTranslated(language)
            }.toMutableList()
        } else {
            specialFeatures
        }
    }

    private suspend fun getSpecialPurposes(): MutableList<SpecialPurpose> {
        val specialPurposes = database!!.specialPurposeDao().getAll()
        return if (language != "en") {
            specialPurposes.map {
                it.getTranslated(language)
            }.toMutableList()
        } else {
            specialPurposes
        }
    }

    private suspend fun getStacks(): MutableList<Stack> {
        val stacks = database!!.stackDao().getAll()

        // Always builds a fresh list, unlike the other getters, which return the DAO's list when
        // language is "en".
        return mutableListOf<Stack>().apply {
            if (language != "en") {
                stacks.forEach {
                    add(it.getTranslated(language))
                }
            } else {
                addAll(stacks)
            }
        }
    }

    suspend fun insertLog(data: LogData) {
        // Throws NullPointerException if database is null.
        database?.logDataDao()!!.insert(data)
    }

    private suspend fun deleteLog(data: LogData) {
        database?.logDataDao()?.delete(data)
    }

    /**
     * Drops stored log entries older than LOG_RETENTION_MS; they are no longer worth re-sending.
     */
    suspend fun deleteExpiredEntries() {
        // With a current time of 1,000,000,000 ms, oldest is 395,200,000; a log stamped exactly
        // 395,200,000 is kept, because the filter uses a strict less-than.
        val oldest = Clock.currentDate().time - LOG_RETENTION_MS
        getLogs().filter { it.timestamp < oldest }.forEach { deleteLog(it) }
    }

    suspend fun getLogs(): MutableList<LogData> {
        return database?.logDataDao()!!.getAllLogData()
    }

    suspend fun sendLogs() {
         // An empty queue makes no calls; otherwise the whole snapshot is handed over at once.
         getLogs().takeIf { it.isNotEmpty() }?.let { deleteLogs(it) }
    }

    // Each log is removed from the database first and then sent
    private suspend fun deleteLogs(data: MutableList<LogData>) {
        data.forEach { log ->
            try {
                deleteLog(log)
                logD("Log deleted.")
                EventLogRequest(log, preferences, null, this, null, null)
                    .send(ApiServices("https://telemetry.example/kinesis/streams/"))
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the calling coroutine stops the loop instead of
                // being logged as a failed delete.
                throw e
            } catch (e: Exception) {
                logE("Deleting log failed. $e")
            }
        }
    }

    suspend fun getVendorIds(): Set<Int> {
        // toSet removes duplicate ids.
        return database!!.vendorDao().getVendorIds().toSet()
    }

    private suspend fun storeVendorList(vendorList: VendorList) {
        logD("Starting vendor list storing to database...")

        // If database is null nothing is written, yet the finish message is still logged.
        database?.apply {
            vendorListDao().run {
                // Every table is cleared before its insert so that rows from an earlier list do
                // not remain; a null child list leaves its table empty.
                deleteAll()
                insert(vendorList)
            }
            purposeDao().run {
                deleteAll()
                insert(vendorList.purposesList ?: emptyList())
            }
            featureDao().run {
                deleteAll()
                insert(vendorList.featuresList ?: emptyList())
            }
            specialPurposeDao().run {
                deleteAll()
                insertAll(vendorList.specialPurposesList ?: emptyList())
            }
            specialFeatureDao().run {
                deleteAll()
                insert(vendorList.specialFeaturesList ?: emptyList())
            }
            vendorDao().run {
                deleteAll()
                insertAll(vendorList.vendorsList ?: emptyList())
            }
            stackDao().run {
                deleteAll()
                insertAll(vendorList.stacksList ?: emptyList())
            }
        }
        logD("Storing vendor list to database finished.")
    }

    suspend fun saveVendorList(vendorList: VendorList) {
        storeVendorList(vendorList)
    }

    /**
     * Returns null when no list row is stored; otherwise the first row gets the full contents of
     * each child table.
     */
    suspend fun getVendorList(): VendorList? = database!!.vendorListDao().getAll().firstOrNull()?.apply {
            vendorsList = getVendors()
            featuresList = getFeatures()
            purposesList = getPurposes()
            specialFeaturesList = getSpecialFeatures()
            specialPurposesList = getSpecialPurposes()
            stacksList = getStacks()
        }

    /**
     * Null both when no row is stored and when the row has no version.
     */
    suspend fun getVendorListVersion(): Int? = database!!.vendorListDao().getAll().firstOrNull()?.vendorListVersion

    suspend fun isVendorListEmpty() = database!!.vendorListDao().getAll().isEmpty()

    private companion object {
        // Seven days, the same window the SDK allows for a stale configuration.
        const val LOG_RETENTION_MS = 7L * 24 * 60 * 60 * 1000
    }
}
