/*
 * Downloads a configuration through the API service and turns the HTTP outcome into a Boolean
 * result while keeping `configuration` current. On a 200 response the body is compared with the
 * stored copy, given default values and saved. Every other status, and any exception, falls back
 * to the stored configuration or else the publisher's fallback, which is then saved. All paths
 * share `configuration` and the optional store.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.assets.ConfigurationStorage
import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.util.ConsentResources.HttpStatus
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logI
import com.selmemex.mobilesdk.util.logW
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Response

internal class ConfigurationFetcher(
    private val retrofitClient: ApiServices,
    private val changeListener: ConsentPreferences?,
    private val configurationStore: ConfigurationStorage?,
    private val publisherConfiguration: LRPrivacyManagerConfig,
) {
    /**
     * Last applied configuration; every path of refreshConfiguration reassigns it, from the
     * response body or from the fallback chain.
     */
    var configuration: Configuration? = null

    suspend fun refreshConfiguration(): Boolean {
        logI("Fetching configuration list...")

        // Runs on Dispatchers.IO and awaits, so the caller suspends until done: true for 200,
        // unlisted codes or exceptions; false for 403 and 404.
        return GlobalScope
            .async(Dispatchers.IO) {
                try {
                    val serverResponse = retrofitClient.getConfigurationService().fetchConfiguration()
                    logD("Got configuration: $serverResponse")
                    when (serverResponse.code()) {
                        HttpStatus.FORBIDDEN.statusCode -> handleForbidden()
                        HttpStatus.NOT_FOUND.statusCode -> handleNotFound()
                        HttpStatus.OK.statusCode -> applyConfiguration(serverResponse)
                        else -> handleFailedFetch()
                    }
                } catch (e: Exception) {
                    // An exception thrown while applying a 200 response also lands here and falls
                    // back.
                    logW("Fetching configuration error. $e")
                    handleFailedFetch()
                }
            }.await()
    }

    private suspend fun applyConfiguration(response: Response<Configuration>): Boolean {
        val storedConfiguration = configurationStore?.loadConfiguration()
        // Flag an update only when a previously stored configuration has a different version
        if (storedConfiguration != null &&
            storedConfiguration.configurationVersion != response.body()?.configurationVersion
        ) {
            changeListener?.setConfigurationUpdated(true)
        }
        configuration = response.body()
        // The non-null assertion throws when a 200 response has no body, and the catch then falls
        // back.
        Configuration.setDefaultValues(configuration!!)

        configurationStore?.saveConfiguration(configuration)
        return true
    }

    private suspend fun handleFailedFetch(): Boolean {
        loadFallbackConfiguration()
        return true
    }

    private suspend fun loadFallbackConfiguration(): Configuration? {
        logD("Fetching configuration failed with error response, trying with fallback configuration if application is started for the first time, otherwise use last good configuration")
        // Stored configuration wins over the publisher fallback; with no store, the publisher
        // fallback is always used.
        configuration = configurationStore?.loadConfiguration() ?: publisherConfiguration.fallbackConfiguration
        configurationStore?.saveConfiguration(configuration)
        return configuration
    }

    private suspend fun handleForbidden(): Boolean {
        logW("Response code 403: Configuration authorization error, checking appId expiration time.")
        loadFallbackConfiguration()
        return false
    }

    private suspend fun handleNotFound(): Boolean {
        logW("Response code 404: Configuration not found, checking appID expiration time.")
        loadFallbackConfiguration()
        return false
    }
}
