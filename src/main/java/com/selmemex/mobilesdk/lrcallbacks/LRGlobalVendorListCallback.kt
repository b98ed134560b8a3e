/*
 * Callback delivering the global vendor list or an error, each nullable.
 */
package com.selmemex.mobilesdk.lrcallbacks

import com.selmemex.mobilesdk.Error
import com.selmemex.mobilesdk.model.VendorList

interface LRGlobalVendorListCallback {
    fun onVendorList(vendorList: VendorList?, error: Error?)
}
