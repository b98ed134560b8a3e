/*
 * Defines one log record that kotlinx serialization can encode and Room can store as a table row
 * keyed by its timestamp.
 */
package com.selmemex.mobilesdk.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.selmemex.mobilesdk.time.Clock
import kotlinx.serialization.Serializable

/**
 * Because timestamp is the primary key, two records with the same timestamp share one key, so the
 * second conflicts with the first in the table.
 */
@Serializable
@Entity
data class LogData(
    var auditId: String,
    var deviceType: String?,
    var consentData: TCStringDataRequest?,
    var configVersion: Int?,
    var osFamily: String?,
    var consentString: String,
    var customConsentString: String,
    var libraryVersion: String?,
    var eventOrigin: String?,
    var appId: String?,
    var eventName: String?,
    @PrimaryKey
    var timestamp: Long,
    ) {
        /**
         * Builds a blank record with empty strings, null optional fields and a timestamp read from
         * Clock.currentDate() when constructed.
         */
        constructor() :
                this(
                    auditId = "",
                    deviceType = null,
                    consentData = null,
                    configVersion = null,
                    osFamily = null,
                    consentString = "",
                    customConsentString = "",
                    libraryVersion = null,
                    eventOrigin = null,
                    appId = null,
                    eventName = null,
                    timestamp = Clock.currentDate().time)
    }
