/*
 * Serializable model carrying a single nullable integer field, httpGetLimit.
 */
package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable

@Serializable
data class Overflow(
    val httpGetLimit: Int?
)
