/*
 * Past-hour precipitation steps and summary using Splash types; the summary field is
 * Splash.Summary, not the nested coordinate-only Summary.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.littlerobots.squadleader.Keep;

@Keep
public class Splash1HourAgo {

    @SerializedName("data")
    public List<Splash.Precip> precip;

    public Splash.Summary summary;

    public static class Summary {

        public float lon;

        public float lat;

    }
}
