package com.selmemex.mobilesdk.model

/**
 * One purpose or special feature shown on the notice. listOf is the notice type (96 purpose,
 * 100 special feature); position is the index among notices of that type.
 */
data class ConsentNotice(
    val title: String?,
    val iconResource: Int,
    val id: Int,
    val listOf: Int,
    val position: Int,
)
