/*
 * Carries optional custom-font settings decoded by kotlinx.serialization, each null when its key
 * is absent.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys differ from property names: boldFontName fills androidBoldFontName.
 */
@Serializable
data class CustomFontConfiguration(
    @SerialName("useCustomFont") var useCustomProvidedFont: Boolean? = null,
    @SerialName("regularFontName") var androidRegularFontName: String? = null,
    @SerialName("semiBoldFontName") var androidSemiBoldFontName: String? = null,
    @SerialName("boldFontName") var androidBoldFontName: String? = null,
)
