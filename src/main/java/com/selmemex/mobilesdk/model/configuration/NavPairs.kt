/*
 * Internal serializable record of three nullable integers, none with a default value.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

@Serializable
internal data class NavPairs(
    val id: Int?,
    val listOf: Int?,
    val position: Int?,
)
