/*
 * Subscription settings for Gson, with app defaulting to SPLASH and days to all, plus location,
 * geo id, optional coordinates and a start and end window.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

public class Subscription {

	public String app = "SPLASH";

	public String location;

	@SerializedName("geoid")
	public String geoId;

	@SerializedName("locationTargetting")
	public String locationTargetting;

	public Double lat;

	public Double lon;

	public String days = "all";

	@SerializedName("windowstart")
	public String windowStart;

	@SerializedName("windowend")
	public String windowEnd;

}
