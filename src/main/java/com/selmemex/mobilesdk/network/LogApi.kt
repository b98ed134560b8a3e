package com.selmemex.mobilesdk.network

import com.selmemex.mobilesdk.model.AuditLog
import com.selmemex.mobilesdk.model.DauLog
import com.selmemex.mobilesdk.model.LogResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface LogApi {
  /**
   * Both endpoints send a JSON body, serialized by the Retrofit converter, and ask for a JSON
   * reply. The paths are relative to the base URL.
   */
  @Headers("Content-Type: application/json", "Accept: application/json")
  @POST("tcf-mobile-daily-active-users-prod/records")
  suspend fun postDauLog(@Body body: DauLog): Response<LogResponse>

  /**
   * This uses the same headers and LogResponse type as postDauLog, but posts to the audit-log
   * path.
   */
  @Headers("Content-Type: application/json", "Accept: application/json")
  @POST("tcf-mobile-audit-logs-stream-prod/records")
  suspend fun postAuditLog(@Body body: AuditLog): Response<LogResponse>
}
