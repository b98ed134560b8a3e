/*
 * Fetches the vendor list through the vendor service and returns it parsed, or null on failure. A
 * thrown call, a non-success status and an exception while parsing are each logged and mapped to
 * null.
 */
package com.selmemex.mobilesdk.vendor

import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import com.selmemex.mobilesdk.util.logI

internal class VendorListFetcher(private val iabRetrofitClient: ApiServices) : VendorListDataSource() {

    suspend fun fetchVendorList(): VendorList? {
        logI(this, "Fetching vendor list...")

        val response = try {
           iabRetrofitClient.getVendorsService().fetchVendorList()
        } catch (e: Exception) {
            logE(this, "Fetching vendor error.")
            return null
        }

        try {
            logD(this, "Got vendor purposeList: $response")
            if (response.isSuccessful) {
                val vendorList = response.body()
                // The return value is ignored, so the same body object is returned after parsing.
                // A null body is returned as null.
                vendorList?.parseVendorList()
                return vendorList
            } else {
                logE(this, "Fetching vendor error.")
                return null
            }
        } catch (e: Exception) {
            logE(this, "Fetching vendor error.")
            return null
        }
    }
}
