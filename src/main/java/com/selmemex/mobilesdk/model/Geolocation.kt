/*
 * Holds a serializable country and region pair whose equality, hashing and string form all use
 * both fields.
 */
package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable

@Serializable
data class Geolocation(
    var country: String,
    var region: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Geolocation) return false

        return country == other.country && region == other.region
    }

    override fun hashCode(): Int {
        var result = country.hashCode()
        // Multiplying by 31 makes the order matter, so swapping country and region usually changes
        // the hash.
        result = 31 * result + region.hashCode()
        return result
    }

    override fun toString(): String {
        return "Geolocation(country=$country, region=$region)"
    }
}
