/*
 * A precipitation amount read from "RRRR", 0 when absent, for one day part.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import nl.littlerobots.squadleader.Keep;

@Keep
public class PrecipitationResponse {

    @SerializedName("DayPart")
    public String dayPart;

    @SerializedName("RRRR")
    public float amount;

}
