/*
 * Retrofit interface that POSTs log records as JSON: postDauLog sends a DauLog and postAuditLog an
 * AuditLog, each to its own records path under the base URL. Both are suspend-style and return the
 * raw Response holding a LogResponse.
 */
package com.selmemex.mobilesdk.network;

import com.selmemex.mobilesdk.model.AuditLog;
import com.selmemex.mobilesdk.model.DauLog;
import com.selmemex.mobilesdk.model.LogResponse;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LogApi {
  @Nullable
  @Headers({"Content-Type: application/json", "Accept: application/json"})
  @POST("tcf-mobile-daily-active-users-prod/records")
  Object postDauLog(@NotNull @Body DauLog body,
                                     @NotNull Continuation<? super Response<LogResponse>> $completion);

  @Nullable
  @Headers({"Content-Type: application/json", "Accept: application/json"})
  @POST("tcf-mobile-audit-logs-stream-prod/records")
  Object postAuditLog(@NotNull @Body AuditLog body,
                                       @NotNull Continuation<? super Response<LogResponse>> $completion);
}
