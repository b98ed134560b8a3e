/*
 * Fetches the global vendor list and the configuration concurrently through SdkCore, then chooses
 * how to refresh vendor lists based on the vendor-list result. Geolocation and the database merge
 * are launched as child jobs and are not awaited.
 */
package com.selmemex.mobilesdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.fetchSdkData(): Unit = with(SdkCore) {
    val isVendorListUpdated = async { fetchGlobalVendorList() }
    val isConfigurationFetched = async { fetchConfiguration() }
    // Both fetches are awaited before any branch that reads configService's configuration.
    val isUpdated = isVendorListUpdated.await()
    isConfigurationFetched.await()

    launch { resolveGeoLocation() }

    // A null or false result falls back to an asynchronous refresh, but only when the database
    // exists and its vendor list is empty.
    if (isUpdated != true) {
        val vendorListEmpty = database?.isVendorListEmpty() ?: return
        if (!vendorListEmpty) return

        val repository = vendorListRepository
        repository?.loadTranslations(configService?.configuration, resolveLanguage())

        globalVendorService?.refreshVendorListsAsync(configService?.configuration, vendorListRepository?.getVendorLists())
        return
    }

    launch(Dispatchers.Default) {
        globalVendorService?.mergeDatabaseVendorList(preferences, configService?.configuration)
    }

    val repository = vendorListRepository ?: return
    val isDownloaded = repository.loadTranslations(configService?.configuration, resolveLanguage())
    // Vendor lists are refreshed only when translations report a download.
    if (isDownloaded == true) {
        globalVendorService?.refreshVendorLists(configService?.configuration, vendorListRepository?.getVendorLists())
    }
}
