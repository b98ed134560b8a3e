/*
 * Describes one frame and lazily turns its UTC dateTime string into an HH:mm clock time, caching
 * the result after the first successful parse.
 */
package com.jaldavia.app.model

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

class SatelliteFrame(val layername: String, val timestamp: Int, val dateTime: String) {
    private var formattedTime: String? = null

    /**
     * Returns the time of the frame with fixed format HH:mm.
     */
    fun time(): String {
        formattedTime?.let { return it }
        val parseFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // No time zone is set here, so the output uses the device default; for example, 12:00:00Z
        // prints as 14:00 in a UTC+2 zone.
        val printFormat = SimpleDateFormat("HH:mm")
        try {
            formattedTime = printFormat.format(parseFormat.parse(dateTime))
        } catch (e: ParseException) { }
        // After a parse failure the cache stays null, so an empty string is returned and the parse
        // is tried again on the next call.
        return formattedTime ?: ""
    }
}
