package com.selmemex.mobilesdk.model.tcfcommands

import android.content.Context
import androidx.preference.PreferenceManager
import com.selmemex.mobilesdk.MobileSdk
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.lrcallbacks.tcfcommands.TcDataCallback
import com.selmemex.mobilesdk.util.logE
import com.selmemex.mobilesdk.util.logI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logic handler for TCString and related commands.
 */
class TCDataHandler {

    /**
     * Execute the TCString retrieval command.
     *
     * @param callback TCData callback.
     * @param filter Vendors filter.
     * @param context Context parameter to connect to the database.
     */
    suspend fun executeCommand(callback: Any?, filter: Any?, context: Context?) {
        // A null context leaves both preferences and repository null. The GDPR check below then
        // passes, and getTcData returns the "GDPR does not apply" object.
        val preferences = context?.let { ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(context.applicationContext)) }
        val repository = context?.let { PrivacyRepository(context.applicationContext) }

        // A callback of any other type gets no reply at all, not even a failure call.
        val callbackFunction = (callback as? TcDataCallback)
        if (callbackFunction == null) {
            logE(this, "__tcfapi: getTCFData unexpected callback type.")
            return
        }

        // Check that GDPR applies has been determined
        if (preferences?.getGdprApplies() == -1) {
            logE(this, "__tcfapi: GDPR applies is unknown.")
            callbackFunction.onTcData(null, false)
            return
        }

        // A filter that is not an IntArray (for example a List) is treated the same as no filter.
        // Only an IntArray with a zero or negative entry is rejected with onTcData(null, false).
        if (filter !is IntArray || filter.isEmpty()) {
            // Null or empty filter, filter ignored, no error
            val tcData = getTcData(repository, preferences)
            callbackFunction.onTcData(tcData, tcData != null)
            logI(this, "__tcfapi: Sent callback for getTCFData.")
        } else if (filter.any { it <= 0 }) {
            // Negative values or 0 found in the filter, return error
            callbackFunction.onTcData(null, false)
            logE(this, "__tcfapi: Invalid number found in getTCData parameters.")
        } else {
            // Filter is fine
            val tcData = getTcData(repository, preferences, filter)
            callbackFunction.onTcData(tcData, tcData != null)
            logI(this, "__tcfapi: Sent callback for filtered getTCFData.")
        }
    }

    /**
     * Creates the TCData object from the latest consent state.
     *
     * @param repository PrivacyRepository connection.
     * @param preferences SharedPreferences connection.
     * @param filter Vendors filter.
     * @return TCData object.
     */
    internal suspend fun getTcData(
        repository: PrivacyRepository?,
        preferences: ConsentPreferences?,
        filter: IntArray? = null
    ): TCData? = if (preferences?.getGdprApplies() == 1) {
        // GDPR applies
        // Pre-load all the global parameters
        val tcString = preferences.getTcString()
        val eventStatus = MobileSdk.eventState
        val cmpStatus = MobileSdk.sdkState
        val useNonStandardStacks = preferences.getUseNonStandardStacks() == 1
        val publisherCC = preferences.getPublisherCc()
        val purposeOneTreatment = preferences.getPurposeOneTreatment() == 1

        // If any parse below throws, tcData stays null. The caller then passes that null to
        // onTcData with success false.
        var tcData: TCData? = null
        withContext(Dispatchers.IO) {
            try {
                val allowedOOBData = parseOOBData(true, filter, repository, preferences)
                val disclosedOOBData = parseOOBData(false, filter, repository, preferences)
                val outOfBand = OutOfBand(allowedOOBData, disclosedOOBData)
                withContext(Dispatchers.Default) {
                    val purpose = PairConsents(
                        parseBinary(preferences.getPurposeConsents(), null),
                        parseBinary(preferences.getPurposeLegitimateInterests(), null)
                    )
                    val vendor = PairConsents(
                        parseBinary(preferences.getVendorConsents(), filter),
                        parseBinary(preferences.getVendorLegitimateInterests(), filter)
                    )
                    val specialFeaturesOptIns = parseBinary(preferences.getSpecialFeaturesOptIns(), null)
                    val publisher = Publisher(
                        parseBinary(preferences.getPublisherConsent(), null),
                        parseBinary(preferences.getPublisherLegitimateInterests(), null),
                        PairConsents(
                            parseBinary(preferences.getPublisherCustomPurposesConsents(), null),
                            parseBinary(preferences.getPublisherCustomPurposesLegitimateInterests(), null)
                        ),
                        parsePublisherRestrictions(filter, preferences)
                    )
                    val addtlConsent = preferences.getAddtlConsent()
                    tcData = TCData(
                        tcString,
                        2, // TCF policy version
                        3, // CMP ID
                        1, // CMP version
                        true, // GDPR applies
                        eventStatus,
                        cmpStatus,
                        true, // Service specific
                        useNonStandardStacks,
                        publisherCC,
                        purposeOneTreatment,
                        outOfBand,
                        purpose,
                        vendor,
                        specialFeaturesOptIns,
                        publisher,
                        "",
                        addtlConsent
                    )
                }
            } catch (e: Exception) {
                logE(this, "Get TCData parsing error: " + e.localizedMessage + ".")
            }
        }
        tcData
    } else {
        // GDPR does not apply
        TCData(
            null,
            2, // TCF policy version
            3, // CMP ID
            1, // CMP version
            false, // GDPR applies
            null, null, null, null, null, null, null, null, null, null, null, null, null
        )
    }

    /**
     * Parses binary string to Map<String, Boolean> structure for JSON formatting.
     *
     * @param binary String of binary "1" and "0" to parse.
     * @param filter Filter values to apply.
     * @return Parsed map.
     */
    private fun parseBinary(binary: String?, filter: IntArray?): Map<String, Boolean> {
        // Keys are 1-based positions, so "101" maps to {"1":true,"2":false,"3":true}.
        return when {
            // Return empty map for empty values
            binary.isNullOrEmpty() -> emptyMap()

            // Apply filter if specified
            filter != null && filter.isNotEmpty() -> filter.associate {
                // Filter IDs are 1-based, hence it - 1. IDs past the end of the string map to
                // false, so "101" with filter [3,5] gives {"3":true,"5":false}.
                it.toString() to (binary?.isNotEmpty() == true && it <= binary.length && binary[it - 1] == '1')
            }

            // Default behaviour
            else -> binary.mapIndexed { index, value ->
                (index + 1).toString() to (value == '1')
            }.toMap()
        }
    }

    /**
     * Parses the publisher restrictions of the TCString to Map<String, Map<String, Int>> structure for JSON formatting.
     *
     * @param filter Filter values to apply on vendors.
     * @param preferences SharedPreferences connection.
     * @return Parsed map.
     */
    private fun parsePublisherRestrictions(
        filter: IntArray?, preferences: ConsentPreferences?
    ): Map<String, Map<String, Int>> {
        val coreSegment = preferences?.getTcString()?.let {
            ConsentStringParser().parse(it)
        }?.coreSegment
        val publisherRestrictions = coreSegment?.publisherRestrictions
        if (publisherRestrictions.isNullOrEmpty()) return emptyMap()
        // A null filter keeps every vendor, but an empty array keeps none. executeCommand never
        // passes an empty array here. A vendor with no restriction type is reported with 3.
        return publisherRestrictions.associate { publisherRestriction ->
            val vendors = publisherRestriction.vendors
                ?.filter { filter == null || filter.contains(it) }
                ?.associate { it.toString() to (publisherRestriction.restrictionType ?: 3) }
                ?: emptyMap()
            // If two restrictions share a purposeId, associate keeps only the last one.
            publisherRestriction.purposeId.toString() to vendors
        }
    }

    /**
     * Get the Out Of Band data from the TCString.
     *
     * @param isAllowedVendor True for allowed data, false for disclosed data.
     * @param filter Vendor IDs filter.
     * @param repository To provide database access if needed.
     * @param preferences SharedPreferences connection.
     * @return Vendor IDs and their consent state for the given type of Out Of Band.
     */
    private suspend fun parseOOBData(
        isAllowedVendor: Boolean,
        filter: IntArray?,
        repository: PrivacyRepository?,
        preferences: ConsentPreferences?
    ): Map<String, Boolean> {
        val coreSegment = preferences?.getTcString()?.let { ConsentStringParser().parse(it) }
        val vendors = (if (isAllowedVendor) coreSegment?.allowedVendors else coreSegment?.disclosedVendors)?.vendors
        // With no vendors of this type in the TCString, the result is empty even when a filter is
        // given. Filtered IDs are then omitted rather than reported as false.
        if (vendors.isNullOrEmpty()) return emptyMap()
        if (filter == null || filter.isEmpty()) {
            // Repository is used to get all possible vendor IDs instead of the IDs contained in the TCString.
            val vendorIds = repository?.getVendorIds() ?: return emptyMap()
            return vendorIds.associate { it.toString() to vendors.contains(it) }
        }
        return filter.associate {
            it.toString() to vendors.contains(it)
        }
    }
}
