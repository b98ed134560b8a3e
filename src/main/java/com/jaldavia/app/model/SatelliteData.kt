/*
 * Gson model pairing an array of SatelliteFrame entries, read from the "data" key, with zoom
 * limits and an endpoint string.
 */
package com.jaldavia.app.model

import com.google.gson.annotations.SerializedName

class SatelliteData(
    @SerializedName("data") val data: Array<SatelliteFrame>,
    val metadata: MetaData
) {
    class MetaData(
        val maxZoom: Int,
        val minZoom: Int,
        val endpoint: String
    )
}
