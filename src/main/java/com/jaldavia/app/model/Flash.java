/*
 * One lightning strike position read from JSON, with a key and display flags that callers set,
 * convertible to a map LatLng.
 */
package com.jaldavia.app.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import nl.littlerobots.squadleader.Keep;

@Keep
public class Flash implements Serializable {

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lon")
    public double longitude;

    private String key;
    /**
     * Starts true, so a strike counts as shown at high zoom until showOnHighZoom(false) is called.
     */
    private boolean highZoom = true;

    public boolean forceShow = false;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getShowOnHighZoom() {
        return highZoom;
    }

    public void showOnHighZoom(boolean value) {
        this.highZoom = value;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

}
