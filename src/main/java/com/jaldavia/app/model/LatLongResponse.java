/*
 * A named location from JSON with its latitude, longitude and a map zoom level.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import nl.littlerobots.squadleader.Keep;

@Keep
public class LatLongResponse {

	@SerializedName("Latitude")
	public double latitude;

	@SerializedName("Longitude")
	public double longitude;

	@SerializedName("Name")
	public String name;

	@SerializedName("ZoomLevel")
	public float zoomLevel;

}
