/*
 * Reads a JSON file from the app's assets and decodes it into a VendorList with a lenient parser;
 * a read failure or blank file gives null.
 */
package com.selmemex.mobilesdk.assets

import android.content.Context
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.util.logE
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class VendorListLoader(private val context: Context) {

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the default
     * charset; an IOException is logged and returns null.
     */
    private fun readAsset(fileName: String): String? {
        return try {
            val buffer = context.resources.assets.open(fileName).use { asset ->
                ByteArray(asset.available()).also { asset.read(it) }
            }

            String(buffer)
        } catch (e: IOException) {
            logE(this, "Load file from assets failed. $e")
            null
        }
    }

    fun loadVendorList(jsonFileName: String): VendorList? {
        val data = readAsset(jsonFileName).also {
            if(it == null || it.isBlank())
                return null
        }

        // Decoding errors are not caught here and reach the caller.
        return Json { isLenient = true }
                                    .decodeFromString<VendorList>(data!!)
    }
}
