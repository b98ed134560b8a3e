/*
 * One warning with title, text, color, start time and distance. "Active" and "active" are separate
 * keys, filling active and splashActive, both false when missing.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import nl.littlerobots.squadleader.Keep;

@Keep
public class Warning {

    @SerializedName("Title")
    public String title;

    @SerializedName("Text")
    public String text;

    @SerializedName("Color")
    public String color;

    @SerializedName("Active")
    public boolean active;

    @SerializedName("RainStart")
    public String time;

    @SerializedName("Distance")
    public String distance;

    @SerializedName("active")
    public boolean splashActive;

}
