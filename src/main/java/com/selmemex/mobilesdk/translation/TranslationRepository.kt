/*
 * Loads translated vendor lists into a per-language map and looks up localization and topic
 * objects by language code. loadTranslations runs two jobs at once on the IO dispatcher. One reads
 * bundled "purposes-<lang>.json" assets for each supported locale. The other fetches the selected
 * language over the network. The fallback job writes into vendorLists while it runs, and the
 * fetched list is added only after both jobs finish. English is never loaded by either job.
 */
package com.selmemex.mobilesdk.translation

import android.annotation.SuppressLint
import com.selmemex.mobilesdk.assets.VendorListLoader
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.LangTopic
import com.selmemex.mobilesdk.network.ApiServices
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import com.selmemex.mobilesdk.util.logI
import com.selmemex.mobilesdk.util.logW
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.util.Locale

internal class TranslationRepository(
    private val retrofitClient: ApiServices,
    private val vendorListSource: VendorListLoader?
) : BaseTranslationRepository() {

    /**
     * Fallback entries are keyed by a lowercase two-letter code, and the fetched list by the
     * selected language string as given. A value is null when the asset loader returned nothing.
     */
    private var vendorLists: MutableMap<String, VendorList?>? = mutableMapOf()

    fun getVendorLists(): MutableMap<String, VendorList>? {
        // Hands out the live map, so callers see entries added by later loads.
        return vendorLists as MutableMap<String, VendorList>?
    }

    /**
     * For "en" this returns true once the fallback loading completes. For other languages it
     * returns true only if the network fetch produced a body. An exception from the fallback job
     * reaches the catch through await and yields false.
     */
    override suspend fun loadTranslations(configuration: Configuration?, language: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val fallbackTranslations = async {
                    return@async loadFallbackTranslations(
                        configuration
                    )
                }

                val selectedLanguageTranslations = async {
                    return@async fetchSelectedTranslations(language)
                }

                fallbackTranslations.await()
                val selectedVendorList = selectedLanguageTranslations.await()
                // fetchSelectedTranslations always returns null for "en", so the null check must
                // be skipped for English.
                if (language != "en") {
                    if (selectedVendorList == null) return@withContext false
                    // Stored under the full string, so "fr-FR" lands under "fr-FR" while its
                    // fallback sits under "fr".
                    vendorLists?.put(language, selectedVendorList)
                }
                return@withContext true

            } catch (e: Exception) {
                logW(this, "Error occurred while getting translations. $e")
            }
            return@withContext false
        }

    private suspend fun loadFallbackTranslations(configuration: Configuration?) {
        logD(this, "Loading fallback translations...")
        configuration?.supportedLocales?.forEach { language ->
            val lang =
                if (language.length > 2) language.substring(0,2).lowercase(Locale.getDefault()) else language.lowercase(Locale.getDefault())
            if (lang != "en") {
                // Even a null result is put into the map, so a missing asset leaves a null entry
                // for that code.
                vendorListSource?.loadVendorList(String.format("purposes-%s.json", lang))
                    .also { vendorList -> vendorList?.parseVendorList() }
                    .also { vendorList -> vendorLists?.put(lang, vendorList) }

            }
        }
        logD(this, "Loading fallback translations finished.")
    }

    private suspend fun fetchSelectedTranslations(selectedLanguage: String): VendorList? {
        if (selectedLanguage == "en") return null
        logI(this, "Fetching selected language translations...")
        try {
            val lang =
                if (selectedLanguage.length > 2) selectedLanguage.substring(0,2) else selectedLanguage
            val response = retrofitClient.getLanguageService().fetchPurposes(lang)
            logD(this, "Localization: $response")
            if (response.isSuccessful) {
                // apply parses in place and returns the body itself, or null when the body is
                // empty.
                return response.body().apply { this?.parseVendorList() }
            } else {
                logW(this, "Fetching selected language error. ${response.message()}")
            }
        } catch (e: Exception) {
            logW(this, "Fetching selected language error. $e")
        }
        // Both failed responses and thrown errors end here, which makes loadTranslations report
        // false.
        return null
    }

    companion object {
        // The language code is the name of the matching field in the localization object.
        @SuppressLint("all", "DiscouragedApi")
        fun findLocalization(selectedLanguage: String, configuration: Configuration?): LangLocalization? {
            return configuration?.let {
                try {
                    var localization: LangLocalization? = null
                    configuration.localization?.let {
                        // Reads the field named exactly selectedLanguage, so "de" reads field de.
                        // An unknown code throws and falls to the catch.
                        localization = it.javaClass.getDeclaredField(selectedLanguage)
                            .apply { isAccessible = true }
                            .get(configuration.localization) as LangLocalization?
                    }

                    return@let localization
                } catch (e: Exception) {
                    logE(
                        this,
                        "Localization not available. ${e.localizedMessage}"
                    )
                    // Falls back to English only on an exception. A null localization object
                    // yields null instead.
                    return@let it.localization?.en
                }
            } ?: run {
                logE(this, "Localization not available.")
                return@run null
            }
        }

        // The language code is the name of the matching field in the topics object.
        @Suppress("UNCHECKED_CAST")
        @SuppressLint("all", "DiscouragedApi")
        fun findTopics(selectedLanguage: String, configuration: Configuration?): List<LangTopic>? {
            return configuration?.let {
                try {
                    var topics: List<LangTopic>? = null
                    configuration.topics?.let {
                        // The cast does not check element types, so a mismatch would surface only
                        // when items are used.
                        topics = it.javaClass.getDeclaredField(selectedLanguage)
                            .apply { isAccessible = true }
                            .get(configuration.topics) as List<LangTopic>?
                    }
                    return@let topics
                } catch (e: Exception) {
                    logE(this, "Topics not available. ${e.localizedMessage}")
                    // As with findLocalization, English is returned only when the field lookup
                    // throws.
                    return@let it.topics?.en
                }

            } ?: run {
                logE(this, "Topics not available.")
                return@run null
            }
        }
    }
}
