/*
 * Retrofit interface that GETs a per-language purposes file: the language argument fills
 * {language}, so "en" requests purposes-en.json, parsed into a VendorList.
 */
package com.selmemex.mobilesdk.network;

import com.selmemex.mobilesdk.model.VendorList;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PurposesApi {
  @Nullable
  @GET("purposes-{language}.json")
  Object fetchPurposes(@Path("language") @NotNull String language,
      @NotNull Continuation<? super Response<VendorList>> $completion);
}
