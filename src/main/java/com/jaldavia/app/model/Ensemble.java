/*
 * Describes a model ensemble: its regions, each a country with coded, named locations, plus a list
 * of named links, a title and an icon; every class here implements Serializable.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Ensemble implements Serializable {

    @SerializedName("regions")
    public List<Region> regions;

    @SerializedName("model")
    public String model;

    @SerializedName("modelKey")
    public String modelKey;

    @SerializedName("elements")
    public List<Element> elements;

    @SerializedName("title")
    public String title;

    @SerializedName("icon")
    public String icon;

    public class Region implements Serializable {

        @SerializedName("country")
        public String country;

        @SerializedName("locations")
        public List<Location> locations;

    }

    public class Location implements Serializable {

        @SerializedName("code")
        public String code;

        @SerializedName("name")
        public String name;

        /**
         * Returns only the name, so anything that shows this object through toString shows the
         * location name, not its code; a missing name gives null.
         */
        @Override
        public String toString() {
            return name;
        }

    }

    public class Element implements Serializable {

        @SerializedName("link")
        public String link;

        @SerializedName("name")
        public String name;

    }

}
