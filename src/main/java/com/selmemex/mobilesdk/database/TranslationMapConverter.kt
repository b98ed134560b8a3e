/*
 * Serializes a String-keyed map of Translation values to JSON text for Room and parses it back.
 */
package com.selmemex.mobilesdk.database

import androidx.room.TypeConverter
import com.selmemex.mobilesdk.model.Translation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class TranslationMapConverter {
    @TypeConverter
    fun encodeTranslationMap(translationMap: Map<String, Translation>?): String? {
        // There is no null check here, unlike in decode, so a null map is written as the JSON text
        // null, and decode turns that back into null.
        val json = Json { encodeDefaults = true }
        return json.encodeToString(translationMap)
    }

    @TypeConverter
    fun decodeTranslationMap(translationMapString: String?): Map<String, Translation>? {
        if(translationMapString == null) return null
        val json = Json { encodeDefaults = true }
        return json.decodeFromString(translationMapString)
    }
}
