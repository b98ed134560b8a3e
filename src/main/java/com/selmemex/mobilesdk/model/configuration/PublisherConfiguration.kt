/*
 * Holds a publisher's settings as immutable data: an enabled flag, several lists of integer IDs, a
 * name and a policy URL.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats each defaulted property as optional, so a key missing from the
 * input decodes to null instead of failing.
 */
@Serializable
data class PublisherConfiguration(
    val enabled: Boolean? = null,
    val purposes: List<Int>? = null,
    val legIntPurposes: List<Int>? = null,
    val lockedPurposes: List<Int>? = null,
    val specialPurposes: List<Int>? = null,
    val features: List<Int>? = null,
    val name: String? = null,
    val policyUrl: String? = null
)
