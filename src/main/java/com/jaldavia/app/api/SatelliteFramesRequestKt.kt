/*
 * Builds the satellite-frames URL, where usehd is 1 only for the layer "satellite" and 0 for any
 * other layer.
 */
@file:JvmName("SatelliteFramesRequestKt")

package com.jaldavia.app.api

fun formatUrl(geoId: String, layer: String): String {
    val usehd = if (layer == "satellite") 1 else 0
    return "https://api.forecast.example/v2/splash/%1\$s/satellite?usehd=%2\$d".format(geoId, usehd)
}
