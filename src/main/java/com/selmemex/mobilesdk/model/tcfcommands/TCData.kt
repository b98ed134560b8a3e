package com.selmemex.mobilesdk.model.tcfcommands

/**
 * TCF getTCData answer. Without GDPR only the first five fields are set.
 */
data class TCData(
    val tcString: String?,
    val tcfPolicyVersion: Int,
    val cmpId: Int,
    val cmpVersion: Int,
    val gdprApplies: Boolean,
    val eventStatus: String?,
    val cmpStatus: String?,
    val isServiceSpecific: Boolean?,
    val useNonStandardStacks: Boolean?,
    val publisherCC: String?,
    val purposeOneTreatment: Boolean?,
    val outOfBand: OutOfBand?,
    val purpose: PairConsents?,
    val vendor: PairConsents?,
    val specialFeatureOptins: Map<String, Boolean>?,
    val publisher: Publisher?,
    var listenerId: String? = "",
    val addtlConsent: String?,
)
