package com.selmemex.mobilesdk.network

import com.selmemex.mobilesdk.model.configuration.Configuration

import retrofit2.Response
import retrofit2.http.GET

/**
 * The path is relative to the Retrofit base URL. Returning Response lets callers see non-2xx
 * statuses instead of getting only a body.
 */
interface ConfigurationApi {
  @GET("gdpr-mobile-selmemex.json")
  suspend fun fetchConfiguration(): Response<Configuration>
}
