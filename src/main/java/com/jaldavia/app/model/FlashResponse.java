/*
 * List of strikes under "data" plus an update value from the same response.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlashResponse {

    @SerializedName("data")
    public List<Flash> flashes;

    public long update;

}
