/*
 * Merges vendor lists from stored preferences and the possibly null configuration, if a vendor
 * service exists.
 */
package com.selmemex.mobilesdk

internal suspend fun sendConfiguration() {
    SdkCore.globalVendorService?.mergeDatabaseVendorList(
        SdkCore.preferences,
        SdkCore.configService?.configuration
    )
}
