package com.selmemex.mobilesdk.translation

import com.selmemex.mobilesdk.model.configuration.Configuration

/**
 * Source of purpose and feature translations for the configured languages.
 */
internal abstract class BaseTranslationRepository {
    /** Loads translations for the configuration's languages and the given one; true on success. */
    abstract suspend fun loadTranslations(configuration: Configuration?, language: String): Boolean
}
