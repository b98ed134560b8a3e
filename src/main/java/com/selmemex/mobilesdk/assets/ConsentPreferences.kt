/*
 * Wraps the shared preferences passed in as typed getters and setters for consent state, using IAB
 * TCF keys from ConsentResources.IabTcfKey and SDK keys from ConsentResources.SelmeMexKey. Every
 * write goes through one of three private extensions that call apply, so the in-memory value
 * changes at once and the disk write follows asynchronously. Constructing an instance seeds the
 * CMP id, CMP version, policy version, publisher country code and purpose-one treatment whenever
 * no TC string is stored. Absent values read back as null for strings, -1 or null for ints, 0 for
 * the two timestamps and false for the flags.
 */
package com.selmemex.mobilesdk.assets

import android.content.SharedPreferences
import com.selmemex.mobilesdk.util.ConsentResources

class ConsentPreferences(defaultSharedPreferences: SharedPreferences) {

    private val preferences = defaultSharedPreferences

    init {
        // TODO: Why is this here?
        hashMapOf<String, Any>()

        // The stored TC string decides seeding: while it is null or empty, every construction
        // re-runs initConsent and overwrites all five seeded keys, including a country code or
        // purpose-one treatment set earlier.
        val tcString = getTcString()

        if (tcString.isNullOrEmpty()) {
            // These fixed defaults stay in place until initConsent is called again with other
            // values.
            initConsent(publisherCC = "AA", purposeOneTreatment = 0)
        }
    }

    /**
     * Each helper opens its own editor and applies it, so a run of setters becomes that many
     * separate commits rather than one batch.
     */
    private fun SharedPreferences.removeKey(key: String) {
        edit().remove(key).apply()
    }

    private fun SharedPreferences.storeInt(key: String, value: Int) {
        edit().putInt(key, value).apply()
    }

    private fun SharedPreferences.storeString(key: String, value: String) {
        edit().putString(key, value).apply()
    }

    // Public
    // ------
    fun initConsent(publisherCC: String, purposeOneTreatment: Int) {
        // The three init calls overwrite their keys with fixed values on every call, while the two
        // setters store the arguments given.
        initCmpSdkId()
        initCmpSdkVersion()
        initPolicyVersion()
        setPublisherCc(publisherCC = publisherCC)
        setPurposeOneTreatment(purposeOneTreatment)
    }

    // User
    // ----
    fun getLastUserInteractionTime(): Long {
        val rawLong = preferences.getString(
            ConsentResources.SelmeMexKey.LAST_USER_INTERACTION_TIME.key,
            null
        )
        // Timestamps are kept as strings, not longs; a missing key gives 0, and a stored value
        // that is not a decimal number makes toLong throw NumberFormatException.
        return rawLong?.toLong() ?: 0L

    }

    /**
     * Written with toString so the getter can parse it back; for example 42L is stored as "42" and
     * read back as 42.
     */
    fun setLastUserInteractionTime(lastUserInteractionTime: Long) = preferences.storeString(
        ConsentResources.SelmeMexKey.LAST_USER_INTERACTION_TIME.key,
        lastUserInteractionTime.toString()
    )

    fun getNextResurfaceTime(): Long {
        val rawLong = preferences.getString(
            ConsentResources.SelmeMexKey.NEXT_RESURFACE_TIME.key,
            null
        )
        return rawLong?.toLong() ?: 0L
    }

    fun setNextResurfaceTime(nextResurfaceTime: Long) = preferences.storeString(
        ConsentResources.SelmeMexKey.NEXT_RESURFACE_TIME.key,
        nextResurfaceTime.toString()
    )

    fun setAppIdTime(appIdTime: String) = preferences.storeString(ConsentResources.SelmeMexKey.APP_ID_TIME.key, appIdTime)

    fun getAppIdTime() = preferences.getString(ConsentResources.SelmeMexKey.APP_ID_TIME.key, null)

    /**
     * This key is a literal string rather than a ConsentResources entry, so it does not follow
     * changes made there.
     */
    fun setDailyActiveUsers(dailyActiveUsers: Int) = preferences.storeInt("LR_daily_active_users", dailyActiveUsers)

    fun getDailyActiveUsers(): Int {
        // -1 is returned while no count has been stored.
        return preferences.getInt("LR_daily_active_users", -1)
    }

    // Flags
    // -----
    fun isConsentAccept() = preferences.getString(
            ConsentResources.SelmeMexKey.CONSENT_ACCEPT.key,
            null
        ).toBoolean()


    /**
     * Flags are stored as the strings "true" or "false" and read with String?.toBoolean, which is
     * true only for "true" in any letter case. A missing key therefore reads as false, and accept
     * and deny are separate keys that can be set in any combination.
     */
    fun setConsentAccept(consentAccept: Boolean) = preferences.storeString(
        ConsentResources.SelmeMexKey.CONSENT_ACCEPT.key,
        consentAccept.toString()
    )


    fun isConsentDeny() = preferences.getString(
            ConsentResources.SelmeMexKey.CONSENT_DENY.key,
            null
        ).toBoolean()


    fun setConsentDeny(consentDeny: Boolean) = preferences.storeString(
        ConsentResources.SelmeMexKey.CONSENT_DENY.key,
        consentDeny.toString()
    )


    fun isGvlUpdated() = preferences.getString(ConsentResources.SelmeMexKey.GVL_UPDATED.key, null).toBoolean()

    fun setGvlUpdated(gvlUpdated: Boolean) = preferences.storeString(
        ConsentResources.SelmeMexKey.GVL_UPDATED.key,
        gvlUpdated.toString()
    )


    fun isConfigurationUpdated() = preferences.getString(
            ConsentResources.SelmeMexKey.CONFIGURATION_UPDATED.key,
            null
        ).toBoolean()


    fun setConfigurationUpdated(isUpdated: Boolean) = preferences.storeString(
            ConsentResources.SelmeMexKey.CONFIGURATION_UPDATED.key,
            isUpdated.toString()
        )

    // SDK
    // ---
    fun getAuditId() = preferences.getString(ConsentResources.SelmeMexKey.LIVE_RAMP_AUDIT_ID_KEY.key, null)

    fun setAuditId(auditId: String) = preferences.storeString(ConsentResources.SelmeMexKey.LIVE_RAMP_AUDIT_ID_KEY.key, auditId)

    fun getSdkTcString() = preferences.getString(
            ConsentResources.SelmeMexKey.LIVE_RAMP_TC_STRING_KEY.key,
            null
        )


    fun setSdkTcString(tcString: String) = preferences.storeString(
            ConsentResources.SelmeMexKey.LIVE_RAMP_TC_STRING_KEY.key,
            tcString
        )

    // IABTCF
    // ------
    fun getCmpSdkId() = preferences.getInt(ConsentResources.IabTcfKey.IABTCF_CMP_SDK_ID_KEY.key, -1)

    /**
     * Writes 3 unconditionally, replacing whatever was stored; getCmpSdkId returns -1 only while
     * this key has never been written.
     */
    fun initCmpSdkId() = preferences.storeInt(ConsentResources.IabTcfKey.IABTCF_CMP_SDK_ID_KEY.key, 3)

    fun getCmpSdkVersion() = preferences.getInt(
            ConsentResources.IabTcfKey.IABTCF_CMP_SDK_VERSION_KEY.key,
            -1
        )


    fun initCmpSdkVersion() = preferences.storeInt(ConsentResources.IabTcfKey.IABTCF_CMP_SDK_VERSION_KEY.key, 1)

    fun getPolicyVersion() = preferences.getInt(ConsentResources.IabTcfKey.IABTCF_POLICY_VERSION_KEY.key, -1)


    /**
     * Besides callers, init uses this read to decide whether the defaults are seeded.
     */
    fun getTcString() = preferences.getString(ConsentResources.IabTcfKey.IABTCF_TC_STRING_KEY.key, null)


    /**
     * Storing a non-empty TC string stops later constructions from reseeding the defaults; storing
     * an empty string does not.
     */
    fun setTcString(tcString: String) = preferences.storeString(ConsentResources.IabTcfKey.IABTCF_TC_STRING_KEY.key, tcString)


    fun initPolicyVersion() = preferences.storeInt(ConsentResources.IabTcfKey.IABTCF_POLICY_VERSION_KEY.key, 2)

    /**
     * A stored -1 cannot be told apart from a missing key, since both return null; after
     * setGdprApplies(1) this returns 1, after setGdprApplies(-1) it returns null.
     */
    fun getGdprApplies(): Int? {
        val value = preferences.getInt(ConsentResources.IabTcfKey.IABTCF_GDPR_APPLIES_KEY.key, -1)
        return if (value != -1) {
            value
        } else {
            null
        }
    }

    fun setGdprApplies(gdprApplies: Int) = preferences.storeInt(ConsentResources.IabTcfKey.IABTCF_GDPR_APPLIES_KEY.key, gdprApplies)

    /**
     * Unlike getGdprApplies, the -1 sentinel is returned as is rather than mapped to null.
     */
    fun getPurposeOneTreatment() = preferences.getInt(
            ConsentResources.IabTcfKey.IABTCF_PURPOSE_ONE_TREATMENT_KEY.key,
            -1
        )


    fun setPurposeOneTreatment(purposeOneTreatment: Int) = preferences.storeInt(
            ConsentResources.IabTcfKey.IABTCF_PURPOSE_ONE_TREATMENT_KEY.key,
            purposeOneTreatment
        )

    fun getPublisherCc() = preferences.getString(ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CC_KEY.key, null)


    fun setPublisherCc(publisherCC: String) = preferences.storeString(ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CC_KEY.key, publisherCC)

    fun getVendorConsents() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_VENDOR_CONSENTS_KEY.key,
            null
        )


    fun setVendorConsents(vendorConsents: String) = preferences.storeString(
        ConsentResources.IabTcfKey.IABTCF_VENDOR_CONSENTS_KEY.key,
        vendorConsents
    )

    fun getVendorLegitimateInterests() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY.key,
            null
        )


    fun setVendorLegitimateInterests(vendorLegitimateInterests: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY.key,
            vendorLegitimateInterests
        )

    fun getPurposeConsents() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_PURPOSE_CONSENTS_KEY.key,
            null
        )


    fun setPurposeConsents(purposeConsents: String) = preferences.storeString(
        ConsentResources.IabTcfKey.IABTCF_PURPOSE_CONSENTS_KEY.key,
        purposeConsents
    )

    fun getPurposeLegitimateInterests() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY.key,
            null
        )


    fun setPurposeLegitimateInterests(purposeLegitimateInterests: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY.key,
            purposeLegitimateInterests
        )

    fun getSpecialFeaturesOptIns() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_SPECIAL_FEATURES_OPT_INS_KEY.key,
            null
        )


    fun setSpecialFeaturesOptIns(specialFeaturesOptIns: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_SPECIAL_FEATURES_OPT_INS_KEY.key,
            specialFeaturesOptIns
        )

    fun getPublisherConsent() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CONSENT_KEY.key,
            null
        )


    fun setPublisherConsent(publisherConsent: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CONSENT_KEY.key,
            publisherConsent
        )

    fun getPublisherLegitimateInterests() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY.key,
            null
        )


    fun setPublisherLegitimateInterests(publisherLegitimateInterests: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY.key,
            publisherLegitimateInterests
        )

    /**
     * One key per restriction is built by appending the position to the restrictions prefix, so
     * position 5 is stored under the prefix followed by "5". Positions are not range-checked, and
     * a repeated position overwrites the earlier value.
     */
    fun setPublisherRestriction(publisherRestriction: String, position: Int) = preferences.storeString(
        "${ConsentResources.IabTcfKey.IABTCF_PUBLISHER_RESTRICTIONS_KEY.key}$position",
        publisherRestriction
    )

    /**
     * Takes a snapshot of all keys and removes each one whose name begins with the restrictions
     * prefix. This covers every position written by setPublisherRestriction and any other key that
     * shares the prefix; each removal is its own apply.
     */
    fun removePublisherRestrictions() {
        preferences.all.keys
            .filter { it.startsWith(ConsentResources.IabTcfKey.IABTCF_PUBLISHER_RESTRICTIONS_KEY.key)  }
            .forEach { key ->
                preferences.removeKey(key)
            }
    }

    fun getPublisherCustomPurposesConsents() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY.key,
            null
        )


    fun setPublisherCustomPurposesConsents(publisherCustomPurposesConsents: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY.key,
            publisherCustomPurposesConsents
        )

    fun getPublisherCustomPurposesLegitimateInterests() = preferences.getString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY.key,
            null
        )


    fun setPublisherCustomPurposesLegitimateInterests(publisherCustomPurposesLegitimateInterests: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY.key,
            publisherCustomPurposesLegitimateInterests
        )

    /**
     * Same sentinel rule as getGdprApplies: a stored -1 and a missing key both yield null.
     */
    fun getUseNonStandardStacks(): Int? {
        val value = preferences.getInt(
            ConsentResources.IabTcfKey.IABTCF_USE_NON_STANDARD_STACKS_KEY.key,
            -1
        )
        return if (value != -1) {
            value
        } else {
            null
        }
    }


    fun setUseNonStandardStacks(useNonStandardStacks: Int) = preferences.storeInt(
            ConsentResources.IabTcfKey.IABTCF_USE_NON_STANDARD_STACKS_KEY.key,
            useNonStandardStacks
        )

    fun getAddtlConsent() = preferences.getString(ConsentResources.IabTcfKey.IABTCF_ADDTLCONSENT_KEY.key, null)


    /**
     * Stored unchanged; getAddtlConsent returns null until this has been called.
     */
    fun setAddtlConsent(IABTCF_AddtlConsent: String) = preferences.storeString(
            ConsentResources.IabTcfKey.IABTCF_ADDTLCONSENT_KEY.key,
            IABTCF_AddtlConsent
        )
}
