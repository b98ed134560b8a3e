/*
 * Holds the list of weather warning elements read from the "Elements" key.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeteoWarning {

    @SerializedName("Elements")
    public List<WarningElement> elements;

}
