/*
 * Callback delivering a loaded configuration or an error, each nullable.
 */
package com.selmemex.mobilesdk.lrcallbacks

import com.selmemex.mobilesdk.Error
import com.selmemex.mobilesdk.model.configuration.Configuration

interface LRConfigurationCallback {
    fun onConfiguration(configuration: Configuration?, error: Error?)
}
