/*
 * One weather warning entry from JSON: a title, a separate mobile title, and a color.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

public class WarningElement {

    @SerializedName("Title")
    public String title;

    @SerializedName("MobileTitle")
    public String mobileTitle;

    @SerializedName("Color")
    public String color;

}
