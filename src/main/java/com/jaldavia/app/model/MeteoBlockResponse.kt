/*
 * Gson model for a weather block: a nullable forecast with title and text, and a meteorologist
 * with author and Thumb fields.
 */
package com.jaldavia.app.model

import com.google.gson.annotations.SerializedName

class MeteoBlockResponse(
    @SerializedName("Forecast") val forecast: Forecast?,
    @SerializedName("Meteorologist") val meteorologist: Meteorologist) {

    class Forecast(@SerializedName("Title") val title: String, @SerializedName("Text") val text: String)
    class Meteorologist(@SerializedName("Author") val author: String, @SerializedName("Thumb") val thumb: String)
}
