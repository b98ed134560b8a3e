package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import nl.littlerobots.squadleader.Keep;

/**
 * The place of a LocationData reply, under its JSON key "Geo". Keys follow JaldaViaLocation.
 */
@Keep
public class Geo {

    @SerializedName("GeoId")
    public String geoId;

    @SerializedName("Naam")
    public String name;

    @SerializedName("Lat")
    public double latitude;

    @SerializedName("Lon")
    public double longitude;

    @SerializedName("CountryCode")
    public String countryCode;

    @SerializedName("Country")
    public String country;

    /**
     * Country names by country code. Written in full, because model.Map is another class.
     */
    @SerializedName("Countries")
    public java.util.Map<String, String> countries;
}
