package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.consent2.EventLogRequest
import com.selmemex.mobilesdk.consent3.ConsentSegments
import com.selmemex.mobilesdk.consent3.ConsentStringBuilder
import com.selmemex.mobilesdk.consent3.ConsentStringEncoder
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.database.PrivacyRepository
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherTcEntry
import com.selmemex.mobilesdk.util.Instant
import com.selmemex.mobilesdk.util.VendorEncoder
import com.selmemex.mobilesdk.util.logD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds, encodes and stores consent strings, writes their fields to [ConsentPreferences]
 * and passes the new string to [LRConsentStringUpdateCallback].
 */
internal class ConsentManager(
    private val isTcfV2: Boolean,
    private var updateCallback: LRConsentStringUpdateCallback?,
    /** Passed on to the event log request. */
    private val consentDatabase: PrivacyRepository?,
    /** Supplies the cached vendor list. */
    private val vendorListProvider: VendorListUpdater?,
    /** Stores the consent string and its individual fields. */
    private val cmpApi: ConsentPreferences?,
    /** Source of the SDK configuration. */
    private val configurationProvider: ConfigurationFetcher?,
    /** Encodes [ConsentSegments] into a consent string. */
    private val consentEncoder: ConsentStringEncoder,
    /** Parses a stored consent string into [ConsentSegments]. */
    private val consentDecoder: ConsentStringParser,
) {
    // Current encoded consent string.
    private var consentString: String? = if (isTcfV2) cmpApi?.getSdkTcString() else cmpApi?.getTcString()

    // Segments decoded from the current consent string, replaced on each store.
    private var decodedConsent: ConsentSegments? = consentString?.let { consentDecoder.parse(it) }

    /**
     * Builds publisher TC entries from configuration plus user choices.
     *
     * Returns `null` when there is no publisher configuration or it is disabled.
     * When [includeUserAllowances] is `true`, intersects configured publisher purposes with the
     * user's purpose and leg-int allow sets. When `false`, emits empty pub-purpose sets but still
     * merges in [applyLockedPurposes] for TCF v2.
     *
     * @param currentConsent User consent, or `null` when none is given.
     * @param includeUserAllowances See summary above.
     */
    private fun buildPublisherConsent(
        currentConsent: ConsentData?,
        includeUserAllowances: Boolean,
    ): PublisherTcEntry? {
        val publisherConfig = configurationProvider
            ?.configuration
            ?.consentDataConfig
            ?.publisher

        // A null enabled flag counts as enabled; only an explicit false or a missing publisher
        // config returns null.
        if (publisherConfig == null || publisherConfig.enabled == false) return null

        val pubTc =
            if (includeUserAllowances) {
                // Transparency gates: if the user did not consent to publisher transparency for that basis,
                // the matching set stays empty.
                val allowedPurposes =
                    if (currentConsent != null &&
                        currentConsent.publisherTransparencyConsent?.givenConsent != true
                    ) {
                        emptySet()
                    } else {
                        publisherConfig.purposes
                            // Allowed by the user (or no user consent given) and in the current id range.
                            ?.filter { currentConsent?.purposesAllowed?.contains(it) ?: true }
                            ?.filter { if (isTcfV2) (it > 24) else (it <= 24) }
                            // Re-index ids above 24.
                            ?.map { if (it > 24) it - 24 else it }
                            ?.toSet() ?: emptySet()
                    }

                val allowedLegIntPurposes =
                    if (currentConsent != null &&
                        currentConsent.publisherTransparencyConsent?.givenLegIntConsent != true
                    ) {
                        emptySet()
                    } else {
                        publisherConfig
                            .legIntPurposes
                            ?.filter { currentConsent?.purposesLegIntAllowed?.contains(it) ?: true }
                            ?.filter { if (isTcfV2) (it > 24) else (it <= 24) }
                            ?.map { if (it > 24) it - 24 else it }
                            ?.toSet() ?: emptySet()
                    }

                PublisherTcEntry(allowedPurposes, allowedLegIntPurposes, 0, emptySet(), emptySet())
            } else {
                PublisherTcEntry(emptySet(), emptySet(), 0, emptySet(), emptySet())
            }

        // Locked purposes are merged in v2 even when user allowances are excluded, so a deny-all
        // still carries them.
        return if (isTcfV2) applyLockedPurposes(pubTc) else pubTc
    }

    // TCF v2: publisher "locked purposes" are always added to the publisher TC segment.
    private fun applyLockedPurposes(pubTc: PublisherTcEntry): PublisherTcEntry {
        val lockedPurposes =
            configurationProvider
                ?.configuration
                ?.consentDataConfig
                ?.publisher
                ?.lockedPurposes
        val pubPurposes =
            if (lockedPurposes.isNullOrEmpty()) {
                emptySet()
            } else {
                configurationProvider
                    ?.configuration
                    ?.consentDataConfig
                    ?.publisher
                    ?.purposes
                    ?.filter { lockedPurposes.contains(it) && it > 24 }
                    ?.map { if (it > 24) it - 24 else it }
                    ?.toSet() ?: emptySet()
            }

        val lockedLegIntPurposes =
            if (lockedPurposes.isNullOrEmpty()) {
                emptySet()
            } else {
                configurationProvider
                    ?.configuration
                    ?.consentDataConfig
                    ?.publisher
                    ?.legIntPurposes
                    ?.filter { lockedPurposes.contains(it) && it > 24 }
                    ?.map { if (it > 24) it - 24 else it }
                    ?.toSet() ?: emptySet()
            }

        // The existing sets are joined with the locked ones, and the remaining fields stay at 0 or
        // empty.
        return PublisherTcEntry(
            pubTc.pubPurposes + pubPurposes,
            pubTc.pubPurposesLI + lockedLegIntPurposes,
            0,
            emptySet(),
            emptySet(),
        )
    }

    /**
     * Drops user-allowed ids that are missing from [vendorsList].
     * No-op when [ConsentDataConfig.vendors] is null or empty.
     */
    private fun removeDisallowedIds(
        currentConsent: ConsentData?,
        vendorsList: VendorList?,
    ) {
        val vendors =
            configurationProvider
                ?.configuration
                ?.consentDataConfig
                ?.vendors ?: return

        // An empty vendor config also leaves consent untouched.
        if (vendors.isEmpty()) return

        // Sets in the caller's ConsentData are changed in place. Ids are compared in their raw,
        // unshifted form, and a null vendor list removes nothing.
        currentConsent?.vendorsAllowed?.removeAll { id ->
            vendorsList?.vendorsList?.none { it.id == id } ?: false
        }

        currentConsent?.vendorLegIntAllowed?.removeAll { id ->
            vendorsList?.vendorsList?.none { it.id == id } ?: false
        }

        currentConsent?.purposesAllowed?.removeAll { id ->
            vendorsList?.purposesList?.none { it.id == id } ?: false
        }

        currentConsent?.purposesLegIntAllowed?.removeAll { id ->
            vendorsList?.purposesList?.none { it.id == id } ?: false
        }

        currentConsent?.specialFeaturesAllowed?.removeAll { id ->
            vendorsList?.specialFeaturesList?.none { it.id == id } ?: false
        }
    }

    /**
     * Returns which legitimate-interest purpose ids go into the encoded TC segment.
     *
     * With [isTcfV2], only ids above 24 are kept, shifted down by 24.
     *
     * When [isAccepted] is false and [ConsentDataConfig.handleLegIntOnAcceptAndDenyAll] is not false,
     * returns an empty set.
     */
    private fun getLegIntPurposeIds(
        isAccepted: Boolean,
        vendors: VendorList?,
    ): Set<Int> {
        // A null handleLegIntOnAcceptAndDenyAll counts as true, so on deny the set is empty unless
        // the flag is explicitly false.
        if (!isAccepted &&
            configurationProvider
                ?.configuration
                ?.consentDataConfig
                ?.handleLegIntOnAcceptAndDenyAll != false
        ) {
            return mutableSetOf()
        }
        val vendorLegIntPurposes =
            vendors
                ?.vendorsList
                ?.flatMap { it.legIntPurposes ?: emptyList() }

        val ids =
            if (isTcfV2) {
                // v2 keeps only ids above 24, shifted down (26 becomes 2). Non-v2 keeps every id
                // without a range filter.
                vendorLegIntPurposes
                    ?.filter { it > 24 }
                    ?.map { it - 24 }
                    ?.toMutableSet()
            } else {
                vendorLegIntPurposes
                    ?.toMutableSet()
            }

        return ids ?: mutableSetOf()
    }

    /**
     * Returns global vendor ids for the consent or legitimate-interest vendor bitfield.
     *
     * When [isAccepted] is true, uses every vendor in [vendors] that has at least one purpose
     * (or at least one LI purpose if [isLegInt]), mapped to the v2 wire id space when needed.
     *
     * When [isAccepted] is false and [isLegInt] is false, the consent vendor id set is empty.
     * Otherwise, when [isLegInt] is true and
     * [ConsentDataConfig.handleLegIntOnAcceptAndDenyAll] is not false, the LI vendor set is also empty.
     */
    private fun getVendorIds(
        isAccepted: Boolean,
        isLegInt: Boolean,
        vendors: VendorList?,
    ): Set<Int> {
        if (!isAccepted) {
            // On deny the consent vendor set is always empty, whatever the flag says.
            if (!isLegInt) return mutableSetOf()
            // On deny, LI vendors are kept only when the flag is explicitly false.
            if (configurationProvider
                    ?.configuration
                    ?.consentDataConfig
                    ?.handleLegIntOnAcceptAndDenyAll != false
            ) {
                return mutableSetOf()
            }
        }

        val vendorIds =
            vendors
                ?.vendorsList
                ?.filter { if (isLegInt) it.legIntPurposes?.isNotEmpty() ?: false else it.purposes?.isNotEmpty() ?: false }
                ?.map { it.id }

        val ids =
            if (isTcfV2) {
                // v2 keeps ids above 10000, shifted down (10042 becomes 42). Non-v2 keeps ids up
                // to 10000.
                vendorIds
                    ?.filter { it > 10000 }
                    ?.map { it - 10000 }
                    ?.toMutableSet()
            } else {
                vendorIds
                    ?.filter { it <= 10000 }
                    ?.toMutableSet()
            }

        return ids ?: mutableSetOf()
    }

    /**
     * Purpose ids of all vendors in [vendors] when [isAccepted]; with [isTcfV2], only ids above 24,
     * shifted down by 24.
     */
    private fun getPurposeIds(
        isAccepted: Boolean,
        vendors: VendorList?,
    ): Set<Int> {
        // Deny gives no purposes regardless of configuration.
        if (!isAccepted) return mutableSetOf()

        val vendorPurposes =
            vendors
                ?.vendorsList
                ?.flatMap { it.purposes ?: emptyList() }

        val ids =
            if (isTcfV2) {
                vendorPurposes
                    ?.filter { it > 24 }
                    ?.map { it - 24 }
                    ?.toMutableSet()
            } else {
                vendorPurposes
                    ?.toMutableSet()
            }

        return ids ?: mutableSetOf()
    }

    /**
     * Special-feature ids allowed when the user accepts (ids above 12 shifted down by 12 for v2).
     * Empty when [isAccepted] is false.
     */
    private fun getSpecialFeatureIds(
        isAccepted: Boolean,
        vendors: VendorList?,
    ): Set<Int> {
        // Deny gives no special features regardless of configuration.
        if (!isAccepted) return mutableSetOf()

        val vendorSpecialFeatures =
            vendors
                ?.vendorsList
                ?.flatMap { it.specialFeatures ?: emptyList() }

        val ids =
            if (isTcfV2) {
                vendorSpecialFeatures
                    ?.filter { it > 12 }
                    ?.map { it - 12 }
                    ?.toMutableSet()
            } else {
                vendorSpecialFeatures
                    ?.toMutableSet()
            }

        return ids ?: mutableSetOf()
    }

    /**
     * If the fetch job is still active and no TC string is stored yet, cancels it.
     */
    private fun cancelPendingJob() {
        val job = SelmeMexSdk.fetchJob
        if (job != null && job.isActive) {
            // This checks the non-v2 TC string key in both modes, so a job is cancelled only while
            // that key is null or empty.
            if (cmpApi?.getTcString().isNullOrEmpty()) {
                SelmeMexSdk.fetchJob?.cancel()
            }
        }
    }

    /**
     * Writes the current [consentString] to [ConsentPreferences]; when not [isTcfV2],
     * also writes the individual fields decoded from [decodedConsent].
     */
    private fun saveToCmp() {
        if (isTcfV2) {
            // storeConsent assigns consentString just before calling this, so the non-null
            // assertion holds on that path.
            cmpApi?.setSdkTcString(consentString!!)
        } else {
            // Old restrictions are cleared first so that purposes missing from the new string do
            // not keep stale entries.
            cmpApi?.removePublisherRestrictions()
            cmpApi?.setTcString(consentString!!)
            cmpApi?.initConsent(
                decodedConsent?.coreSegment?.publisherCountryCode ?: "AA",
                if (decodedConsent?.coreSegment?.purposeOneTreatment == true) 1 else 0,
            )
            cmpApi?.setUseNonStandardStacks(0)

            val vendorsAllowed = decodedConsent?.coreSegment?.vendorsConsent
            // Each string runs up to the highest id; a null or empty set gives 0 and so "".
            cmpApi?.setVendorConsents(VendorEncoder.bitString(vendorsAllowed?.maxOrNull() ?: 0, vendorsAllowed))

            val vendorsLegIntAllowed = decodedConsent?.coreSegment?.vendorLegitimateInterests
            cmpApi?.setVendorLegitimateInterests(VendorEncoder.bitString(vendorsLegIntAllowed?.maxOrNull() ?: 0, vendorsLegIntAllowed))

            val purposesAllowed = decodedConsent?.coreSegment?.purposesConsent
            cmpApi?.setPurposeConsents(VendorEncoder.bitString(purposesAllowed?.maxOrNull() ?: 0, purposesAllowed))

            val purposesLegIntAllowed = decodedConsent?.coreSegment?.purposesLITransparency
            cmpApi?.setPurposeLegitimateInterests(VendorEncoder.bitString(purposesLegIntAllowed?.maxOrNull() ?: 0, purposesLegIntAllowed))

            val specialFeaturesAllowed = decodedConsent?.coreSegment?.specialFeatureOptIns
            cmpApi?.setSpecialFeaturesOptIns(VendorEncoder.bitString(specialFeaturesAllowed?.maxOrNull() ?: 0, specialFeaturesAllowed))

            decodedConsent?.coreSegment?.publisherRestrictions?.forEach {
                // A restriction with no purpose id is stored under purpose 0.
                cmpApi?.setPublisherRestriction(VendorEncoder.restrictionString(it), it.purposeId ?: 0)
            }

            val pubConsents = decodedConsent?.publisherTC?.purposesConsent
            cmpApi?.setPublisherConsent(VendorEncoder.bitString(pubConsents?.maxOrNull() ?: 0, pubConsents))

            val pubLI = decodedConsent?.publisherTC?.legIntPurposes
            cmpApi?.setPublisherLegitimateInterests(VendorEncoder.bitString(pubLI?.maxOrNull() ?: 0, pubLI))

            val pubCustomPurposesConsents = decodedConsent?.publisherTC?.customPurposes
            cmpApi?.setPublisherCustomPurposesConsents(VendorEncoder.bitString(pubCustomPurposesConsents?.maxOrNull() ?: 0, pubCustomPurposesConsents))

            val pubCustomPurposesLi = decodedConsent?.publisherTC?.customPurposesLegInt
            cmpApi?.setPublisherCustomPurposesLegitimateInterests(VendorEncoder.bitString(pubCustomPurposesLi?.maxOrNull() ?: 0, pubCustomPurposesLi))
        }
    }

    /**
     * Strips user allowances missing from [vendorsList], then maps ids back to the
     * compact wire layout for special features, purposes, LI purposes, vendors and LI vendors.
     */
    private suspend fun filterConsent(
        currentConsent: ConsentData?,
        vendorsList: VendorList?,
    ): ConsentData {
        // This strips the caller's sets in place before the filtered copies below are made, so
        // updatedConsent stays stripped afterwards.
        removeDisallowedIds(currentConsent, vendorsList)

        val specialFeaturesAllowed =
            currentConsent?.specialFeaturesAllowed?.let {
                if (isTcfV2) {
                    it
                        .filter { f -> f > 12 }
                        .map { f -> f - 12 }
                        .toMutableSet()
                } else {
                    // v2 keeps ids above 12, shifted down (14 becomes 2). Non-v2 keeps 1..12, so 0
                    // and anything above 12 are dropped.
                    it.filter { f -> f in 1..12 }.toMutableSet()
                }
            }

        val purposesAllowed =
            currentConsent?.purposesAllowed?.let {
                if (isTcfV2) {
                    it
                        .filter { f -> f > 24 }
                        .map { f -> f - 24 }
                        .toMutableSet()
                } else {
                    it.filter { f -> f in 1..24 }.toMutableSet()
                }
            }

        val purposesLegIntAllowed =
            currentConsent?.purposesLegIntAllowed?.let {
                if (isTcfV2) {
                    it
                        .filter { f -> f > 24 }
                        .map { f -> f - 24 }
                        .toMutableSet()
                } else {
                    it.filter { f -> f in 1..24 }.toMutableSet()
                }
            }

        val vendorsAllowed =
            currentConsent?.vendorsAllowed?.let {
                if (isTcfV2) {
                    it
                        .filter { f -> f > 10000 }
                        .map { f -> f - 10000 }
                        .toMutableSet()
                } else {
                    it.filter { f -> f in 1..10000 }.toMutableSet()
                }
            }

        val vendorsLegIntAllowed =
            currentConsent?.vendorLegIntAllowed?.let {
                if (isTcfV2) {
                    it
                        .filter { f -> f > 10000 }
                        .map { f -> f - 10000 }
                        .toMutableSet()
                } else {
                    it.filter { f -> f in 1..10000 }.toMutableSet()
                }
            }

        // Every set is rebuilt, and a null input set becomes an empty one.
        return ConsentData(
            specialFeaturesAllowed ?: mutableSetOf(),
            purposesAllowed ?: mutableSetOf(),
            purposesLegIntAllowed ?: mutableSetOf(),
            vendorsAllowed ?: mutableSetOf(),
            vendorsLegIntAllowed ?: mutableSetOf(),
            currentConsent?.publisherTransparencyConsent,
        )
    }

    /**
     * Builds consent segments from [updatedConsent], or from the cached vendor list where no
     * user consent is given.
     */
    internal suspend fun buildDecodedConsent(
        updatedConsent: ConsentData?,
        isAccepted: Boolean = true,
    ): ConsentSegments {
        val vendorsList: VendorList? = vendorListProvider?.getCachedVendorListValue()
        // Filtering mutates updatedConsent, and buildPublisherConsent later receives that stripped
        // but unshifted object.
        val currentConsent = updatedConsent?.let { filterConsent(it, vendorsList) }

        val cmpId = 3
        val cmpVersion = 1
        val consentScreenId = 1
        val tcfPolicyVersion = 2

        val specialFeaturesOptIn = getSpecialFeatureIds(isAccepted, vendorsList)
        val purposesConsent = getPurposeIds(isAccepted, vendorsList)
        val purposesLITransparency = getLegIntPurposeIds(isAccepted, vendorsList)
        val vendorsBitField = getVendorIds(isAccepted, false, vendorsList)
        val vendorLIBitField = getVendorIds(isAccepted, true, vendorsList)
        val vendorListVersion = vendorsList?.vendorListVersion ?: 0

        val consentLanguage = SelmeMexSdk.resolveLanguage()

        val publisherCountryCode =
            configurationProvider?.configuration?.publisherCountry.let {
                if (it.isNullOrEmpty()) "AA" else it
            }

        val purposeOneTreatment =
            configurationProvider?.configuration?.purposeOneTreatment ?: false

        val isServiceSpecific = true
        val useNonStandardStacks = false

        val pubRestrictions = configurationProvider?.configuration?.consentDataConfig?.publisherRestrictions ?: HashSet()

        val builder = ConsentStringBuilder()

        // The creation time is carried over from the previous consent, and only the last-updated
        // time is refreshed.
        val created = decodedConsent?.coreSegment?.created ?: Instant.now()!!

        builder.setConsentRecordCreated(created)
        builder.setConsentRecordLastUpdated(Instant.now()!!)
        builder.setCmpId(cmpId)
        builder.setCmpVersion(cmpVersion)
        builder.setConsentScreenId(consentScreenId)
        builder.setConsentLanguage(consentLanguage)
        builder.setVendorListVersion(vendorListVersion)
        builder.setTcfPolicyVersion(tcfPolicyVersion)
        builder.setIsServiceSpecific(isServiceSpecific)
        builder.setUseNonStandardStacks(useNonStandardStacks)
        // Because filterConsent fills every set, the vendor-list defaults here apply only when
        // updatedConsent is null.
        builder.setSpecialFeaturesOptIn(currentConsent?.specialFeaturesAllowed ?: specialFeaturesOptIn)
        builder.setPurposesConsent(currentConsent?.purposesAllowed ?: purposesConsent)
        builder.setPurposesLITransparency(currentConsent?.purposesLegIntAllowed ?: purposesLITransparency)
        builder.setPurposeOneTreatment(purposeOneTreatment)
        builder.setPublisherCountryCode(publisherCountryCode)
        builder.setVendorsBitField(currentConsent?.vendorsAllowed ?: vendorsBitField)
        builder.setVendorLegIntsBitField(currentConsent?.vendorLegIntAllowed ?: vendorLIBitField)
        builder.setPubRestrictions(pubRestrictions)

        // This receives updatedConsent, not currentConsent, so publisher purposes are matched
        // against ids that have not been shifted.
        val publisherTc = buildPublisherConsent(updatedConsent, isAccepted)
        // With no or disabled publisher config, no publisher TC segment is set.
        if (publisherTc != null) builder.setPublisherTC(publisherTc)

        return builder.build()
    }

    /**
     * Passes the new consent string to [updateCallback]; for [isTcfV2] also sends the event log
     * in the background, sends the daily update if due and resets the redisplay timestamps.
     */
    internal suspend fun notifyConsentUpdated(origin: EventOrigin) {
        logD(this, "Consent is updated: $consentString")
        if (!isTcfV2) {
            // Non-v2 reports through onConsentStringRetrieved, while v2 uses
            // onConsentStringUpdated below.
            updateCallback?.onConsentStringRetrieved(consentString!!)
        } else {
            updateCallback?.onConsentStringUpdated(consentString!!)

            // A new IO scope is used, and the launch is not awaited. The callback and the code
            // below run without waiting for the log request.
            val coScope = CoroutineScope(Dispatchers.IO)
            coScope.launch {
                val vendorList = vendorListProvider?.getCachedVendorListValue()
                val eventLogRequest = EventLogRequest(null, cmpApi, configurationProvider, consentDatabase, vendorList, origin)
                eventLogRequest.send(ApiServices("https://logs.example/kinesis/streams/"))
            }

            sendDauEventIfDue()

            // Reset the redisplay timestamps after consent is updated
            RedisplayPolicy.resetTimestamps(cmpApi!!)
        }
    }

    /** Encodes and caches [decoded], cancels any pending fetch job, persists to the CMP, then notifies. */
    internal suspend fun storeConsent(
        decoded: ConsentSegments,
        origin: EventOrigin,
    ) {
        // consentString and decodedConsent must be assigned before saveToCmp, which reads both.
        consentString = consentEncoder.encode(decoded)
        decodedConsent = decoded

        // This must run before saveToCmp. In non-v2 mode saving writes the TC string, and the job
        // would then never be cancelled.
        cancelPendingJob()
        saveToCmp()
        notifyConsentUpdated(origin)
    }

    /** Builds segments for [updatedConsent], then delegates to [storeConsent]. */
    suspend fun onConsentChanged(
        updatedConsent: ConsentData?,
        origin: EventOrigin,
    ) {
        val decoded = buildDecodedConsent(updatedConsent)
        storeConsent(decoded, origin)
    }

    /** Sends the daily event when the SDK says an update is due. */
    internal suspend fun sendDauEventIfDue() {
        if (SelmeMexSdk.needsDailyUpdate()) {
            SelmeMexSdk.sendDauEvent()
        }
    }

    /**
     * Builds segments without user consent and with nothing accepted, then stores and notifies
     * them like any other update.
     */
    suspend fun revokeAllConsent(origin: EventOrigin) {
        // With null consent and nothing accepted, purposes, special features and consent vendors
        // are empty. LI ids depend on handleLegIntOnAcceptAndDenyAll.
        val eventDecodedConsent = buildDecodedConsent(null, false)
        storeConsent(eventDecodedConsent, origin)
    }

    /** Segments of the current consent string, or null if there is none. */
    fun getDecodedConsent() = decodedConsent
}
