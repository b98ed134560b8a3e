package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable

/**
 * Payload of a daily-active-users record.
 */
@Serializable
internal data class DauData(
    val audienceUUID: String,
    val deviceModel: String,
    val configVersion: String,
    val osFamily: String,
    val consentType: String,
    val cmpId: String,
    val consentString: String,
    val customConsentString: String,
    val sdkVersion: String,
    val timestamp: Long,
)
