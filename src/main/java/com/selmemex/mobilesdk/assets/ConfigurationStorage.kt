/*
 * Persists one Configuration as JSON in an app-private file and reads it back on the IO
 * dispatcher. Loading suspends until the read ends and turns every failure into a null result.
 * Saving returns at once while a separate coroutine overwrites the file, so a load issued right
 * after a save may still see the older contents.
 */
package com.selmemex.mobilesdk.assets

import android.content.Context
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.util.logE
import com.selmemex.mobilesdk.util.logI
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps a single Configuration as JSON in the app-private file "gdpr-mobile-selmemex.json". Load
 * and save must use the same name.
 */
internal class ConfigurationStorage(private val context: Context) {

    suspend fun loadConfiguration(): Configuration? =
        GlobalScope.async(context = Dispatchers.IO) {
            var configuration: Configuration? = null

            try {
                val inputStream = context.openFileInput("gdpr-mobile-selmemex.json")
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                // Only the first line is read, which is enough for the compact single-line JSON
                // that saving writes. An empty file yields no line, the resulting exception
                // reaches the last catch, and null is returned.
                var readString = bufferedReader.use { it.readLine() }

                readString.forEach { char -> stringBuilder.append(char) }

                // Keys in the file that Configuration does not declare are skipped instead of
                // failing the decode.
                val json = Json { ignoreUnknownKeys = true }

                configuration = json.decodeFromString(stringBuilder.toString())

            } catch (e: FileNotFoundException) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // IOException one for a first start to be logged at info level.
                logI(
                    obj = this,
                    messageString = "Configuration file not found because SDK is started for the first time."
                )

            } catch (e: IOException) {
                logE(
                    obj = this,
                    messageString = "Error reading stored configuration."
                )
                
            } catch (e: Exception) {
                logE(
                    obj = this,
                    messageString = "Configuration reading failed."
                )
            }
            configuration

        }.await()

    fun saveConfiguration(configuration: Configuration?) {
        // Each call starts its own job that nobody awaits, so two quick saves may finish in either
        // order.
        CoroutineScope(context = Dispatchers.IO).launch {
            try {
            // A null configuration is written as JSON null, which a later load decodes back to
            // null.
            val jsonString = Json.encodeToString(
                value = configuration
            )
            val outputStream = context.openFileOutput("gdpr-mobile-selmemex.json", Context.MODE_PRIVATE)
            outputStream.use { it.write(jsonString.toByteArray()) }

                logI(
                    obj = this,
                    messageString = "Configuration stored successfully."
                )

            } catch (e: Exception) {
                logE(
                    obj = this,
                    messageString = "Configuration saving failed."
                )
            }
        }
    }
}
