/*
 * Serializable disclosure settings whose nullable fields all default to null, so decoding
 * tolerates missing keys.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

@Serializable
data class Disclosure(
    val hideCustomPurposes: Boolean? = null,
    val stacksAndPurposesOrder: List<StacksAndPurposes>? = null,
    val hide: Boolean? = null,
    val stacks: List<Int>? = null
)
