package com.selmemex.mobilesdk.network

import com.selmemex.mobilesdk.model.VendorList

import retrofit2.Response
import retrofit2.http.GET

/**
 * The parsed body has the same VendorList type that VendorListDao stores.
 */
internal interface VendorListApi {
  @GET("vendor-list.json")
  suspend fun fetchVendorList(): Response<VendorList>
}
