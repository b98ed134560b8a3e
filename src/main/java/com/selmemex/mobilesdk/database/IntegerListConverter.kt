/*
 * Turns a nullable list of Ints into JSON text for a Room column and parses it back, building a
 * new Json instance on each call.
 */
package com.selmemex.mobilesdk.database

import androidx.room.TypeConverter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class IntegerListConverter {
    @TypeConverter
    fun encodeIntegerList(list: List<Int>?): String? {
        val json = Json { encodeDefaults = true }
        // A null list is written as the JSON text null.
        return json.encodeToString(list)
    }

    @TypeConverter
    fun decodeIntegerList(string: String?): List<Int>? {
        if(string == null) return null
        val json = Json { encodeDefaults = true }
        return json.decodeFromString(string)
    }
}
