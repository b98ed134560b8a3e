/*
 * Retrofit interface whose one suspend-style call GETs a fixed JSON file relative to the base URL
 * and returns the raw Response holding a Configuration.
 */
package com.selmemex.mobilesdk.network;

import com.selmemex.mobilesdk.model.configuration.Configuration;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.GET;

public interface ConfigurationApi {
  @Nullable
  @GET("gdpr-mobile-selmemex.json")
  Object fetchConfiguration(@NotNull Continuation<? super Response<Configuration>> $completion);
}
