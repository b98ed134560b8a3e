package com.selmemex.mobilesdk.model

/**
 * A child row of a category: its text and an optional tip.
 */
data class Description(
    val text: String?,
    val tip: String?,
)
