/*
 * Serializable holder for one optional text that decodes to null when its key is missing.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

@Serializable
data class NoticeConfig(
    val resurfacingElaboration: String? = null,
)
