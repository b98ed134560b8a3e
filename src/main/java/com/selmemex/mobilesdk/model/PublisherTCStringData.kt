package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable

/**
 * Publisher restrictions data of a TC string.
 * @property purposesAllowed Purposes defined in IAB framework.
 * @property purposesLIAllowed Purposes defined in IAB framework.
 * @property customPurposesAllowed Custom purposes defined by publisher.
 * @property customPurposesLIAllowed Custom purposes defined by publisher.
 */
@Serializable
data class PublisherTCStringData(
    val purposesAllowed: Set<Int>?,
    val purposesLIAllowed: Set<Int>?,
    val customPurposesAllowed: Set<Int>?,
    val customPurposesLIAllowed: Set<Int>?
)
