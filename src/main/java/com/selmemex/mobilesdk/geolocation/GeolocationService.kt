/*
 * Fetches a Geolocation through the ApiServices client and turns unsuccessful responses and thrown
 * exceptions into a null result instead of propagating them.
 */
package com.selmemex.mobilesdk.geolocation

import com.selmemex.mobilesdk.model.Geolocation
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE

internal class GeolocationService internal constructor(
    private val retrofitClient: ApiServices
) {

    /**
     * Returns the body only when the response reports success, and that body may itself be null; a
     * failed status or a caught exception leaves the initial null.
     */
    suspend fun fetchGeolocation(): Geolocation? {
        var geolocation: Geolocation? = null
        try {
            val response = retrofitClient.getGeolocationService().fetchGeolocation()
            if (response.isSuccessful) {
                logD(this, "Response code: ${response.code()}")
                geolocation = response.body()
            }
        } catch (e: Exception) {
            logE(this, "Failed to retrieve geolocation. $e")
        }
        return geolocation
    }
}
