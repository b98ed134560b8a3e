package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.model.configuration.Configuration

/**
 * Domain class for a consent Manager configuration
 *
 * @property appId is an id of application
 * @property fallbackConfiguration fallback consent configuration
 */
data class LRPrivacyManagerConfig(
    val appId: String,
    val fallbackConfiguration: Configuration
)
