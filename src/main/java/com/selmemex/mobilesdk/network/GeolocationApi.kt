package com.selmemex.mobilesdk.network

import com.selmemex.mobilesdk.model.Geolocation

import retrofit2.Response
import retrofit2.http.GET

interface GeolocationApi {
  @GET("/")
  suspend fun fetchGeolocation(): Response<Geolocation>
}
