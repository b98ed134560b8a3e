/*
 * A Volley request whose URL comes from formatUrl, parsed by GsonRequest into SatelliteData.
 */
package com.jaldavia.app.api

import com.android.volley.Response
import com.jaldavia.app.model.SatelliteData
import com.jaldavia.app.volley.GsonRequest

class SatelliteFramesRequest(
        val geoId: String,
        val layer: String,
        listener: Response.Listener<SatelliteData>,
        errorListener: Response.ErrorListener
) : GsonRequest<SatelliteData>(
        formatUrl(geoId, layer),
        SatelliteData::class.java,
        listener, errorListener
) {
    /**
     * Disabling the cache sends every request to the network rather than reusing an earlier
     * response.
     */
    init {
        setShouldCache(false)
    }
}
