/*
 * Retrofit interface with one suspend-style GET to the host root "/", returning the raw Response
 * holding a parsed Geolocation.
 */
package com.selmemex.mobilesdk.network;

import com.selmemex.mobilesdk.model.Geolocation;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.GET;

public interface GeolocationApi {
  @Nullable
  @GET("/")
  Object fetchGeolocation(@NotNull Continuation<? super Response<Geolocation>> $completion);
}
