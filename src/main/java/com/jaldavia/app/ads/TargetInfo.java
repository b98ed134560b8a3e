/*
 * Holds weather-based targeting values and copies them into a request's extras bundle under short
 * keys. A null field is still written as a null string, so all six keys are present.
 */
package com.jaldavia.app.ads;

import android.os.Bundle;

public class TargetInfo {
    public String weatherType; // weertype
    public String uvIndex; // uvindex
    public String tempToday; // tempvandaag
    public String tempTomorrow; // tempmorgen
    public String bbqWeather; // wtbbq
    public String beachWeather; // wtstrand

    public void addToBundle(Bundle bundle) {
        bundle.putString("weertype", weatherType);
        bundle.putString("uvindex", uvIndex);
        bundle.putString("tempvandaag", tempToday);
        bundle.putString("tempmorgen", tempTomorrow);
        bundle.putString("wtbbq", bbqWeather);
        bundle.putString("wtstrand", beachWeather);
    }
}
