/*
 * Wraps a single identifier string read from the "guid" key of a JSON response.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import nl.littlerobots.squadleader.Keep;

@Keep
public class Guid {
    @SerializedName("guid")
    public String guid;
}
