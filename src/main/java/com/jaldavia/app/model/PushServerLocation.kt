/*
 * Data class with value-based equality, holding a location's ids, quadKey, coordinates, country
 * code and city name.
 */
package com.jaldavia.app.model

data class PushServerLocation(
    val id: Int,
    val geoId: String,
    val quadKey: String,
    val latitude: Double,
    val longitude: Double,
    val countryCode: String,
    val cityName: String
)
