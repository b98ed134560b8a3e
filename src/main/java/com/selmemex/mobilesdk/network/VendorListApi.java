/*
 * Retrofit interface with one suspend-style GET of vendor-list.json relative to the base URL,
 * returning the raw Response holding a VendorList.
 */
package com.selmemex.mobilesdk.network;

import com.selmemex.mobilesdk.model.VendorList;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.GET;

public interface VendorListApi {
  @Nullable
  @GET("vendor-list.json")
  Object fetchVendorList(@NotNull Continuation<? super Response<VendorList>> $completion);
}
