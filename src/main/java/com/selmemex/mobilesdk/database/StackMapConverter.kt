package com.selmemex.mobilesdk.database

import androidx.room.TypeConverter
import com.selmemex.mobilesdk.model.Stack
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores a map of stacks keyed by id as JSON text, like TranslationMapConverter does for
 * translations.
 */
internal class StackMapConverter {
    @TypeConverter
    fun encodeStackMap(stackMap: Map<String, Stack>?): String? {
        val json = Json { encodeDefaults = true }
        return json.encodeToString(stackMap)
    }

    @TypeConverter
    fun decodeStackMap(stackMapString: String?): Map<String, Stack>? {
        if (stackMapString == null) return null
        val json = Json { encodeDefaults = true }
        return json.decodeFromString(stackMapString)
    }
}
