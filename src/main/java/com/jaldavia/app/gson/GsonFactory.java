package com.jaldavia.app.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app's shared Gson. Field names are kept as written (or as their SerializedName), and dates
 * such as Astro's SunRise/SunSet are read as yyyy-MM-dd'T'HH:mm:ss (ISO 8601 with a zone is also
 * accepted).
 */
public final class GsonFactory {

    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();

    private GsonFactory() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
