/*
 * Stores a TCStringDataRequest in a Room column as JSON text and restores it. Null maps to null in
 * both directions, so an absent request stays SQL NULL.
 */
package com.selmemex.mobilesdk.database

import androidx.room.TypeConverter
import com.selmemex.mobilesdk.model.TCStringDataRequest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class TCStringDataRequestConverter {
    @TypeConverter
    fun encodeRequest(request: TCStringDataRequest?): String? {
        if (request == null)
            return null
        // encodeDefaults keeps fields that equal their defaults in the stored text.
        val json = Json { encodeDefaults = true }
        return json.encodeToString(request)
    }

    @TypeConverter
    fun decodeRequest(string: String?): TCStringDataRequest? {
        if(string == null) return null
        val json = Json { encodeDefaults = true }
        return json.decodeFromString(string)
    }
}
