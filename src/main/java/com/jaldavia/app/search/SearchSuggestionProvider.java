/*
 * Answers search suggestion queries by running a blocking location-by-name request and turning the
 * returned places into rows of a fixed-column MatrixCursor. The search text is the URI's last path
 * segment. The request goes on the shared Volley queue and is awaited through a RequestFuture.
 * Each place gets a flag icon URI, looked up by country code through a static cache, a display
 * name with HTML removed, and an intent data URI holding its country code. Insert, update and
 * delete change nothing.
 */
package com.jaldavia.app.search;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.Html;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.android.volley.toolbox.RequestFuture;
import com.jaldavia.app.api.LocationByNameSearchRequest;
import com.jaldavia.app.volley.GlobalRequestQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchSuggestionProvider extends ContentProvider {
    /**
     * Both search fragments build their query URIs from this base.
     */
    static final Uri contentUri = Uri.parse("content://com.jaldavia.splash.search");

    /**
     * Maps drawable names to resource ids, including 0 for names with no drawable, so each name
     * goes through getIdentifier at most once; being static, it is shared by every provider
     * instance.
     */
    private static final ArrayMap<String, Integer> drawableIdCache = new ArrayMap<String, Integer>(256);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private int getFlagResourceId(String countryCode) {
        // For example, "NL" becomes "vlag_nl".
        String resourceName = "vlag_" + countryCode.toLowerCase(Locale.US);
        // query can run on several threads at once and ArrayMap is not thread-safe, so every
        // lookup and insert happens under this lock.
        synchronized (drawableIdCache) {
            Integer resourceId = drawableIdCache.get(resourceName);
            if (resourceId == null) {
                resourceId = getContext().getResources()
                        .getIdentifier(resourceName, "drawable", getContext().getPackageName());
                drawableIdCache.put(resourceName, resourceId);
            }
            return resourceId;
        }
    }

    @SuppressLint({})
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The values in addRow below must follow this column order; "suggest_intent_data" is the
        // name of SearchManager's intent data column.
        MatrixCursor suggestionsCursor =
                new MatrixCursor(new String[] {
                        BaseColumns._ID,
                        SearchManager.SUGGEST_COLUMN_TEXT_1,
                        SearchManager.SUGGEST_COLUMN_ICON_1,
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                        SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                        "countryCode",
                        "suggest_intent_data",
                        "latitude",
                        "longitude",
                        "warningIdentifier"
                });

        // A URI with no path yields an empty cursor and no network call.
        if (uri.getLastPathSegment() == null) {
            return suggestionsCursor;
        }
        String searchText = uri.getLastPathSegment().toLowerCase();

        RequestFuture<LocationByNameSearchRequest.Result> future = RequestFuture.newFuture();
        LocationByNameSearchRequest request = new LocationByNameSearchRequest(searchText, future, future);
        GlobalRequestQueue.getInstance().add(request);

        try {
            // Blocks the calling thread until the request completes; CursorLoader calls query off
            // the main thread. A failed request surfaces here as an exception.
            LocationByNameSearchRequest.Result result = future.get();
            String packageId = "android.resource://" + getContext().getPackageName();

            // Merge all items
            List<LocationByNameSearchRequest.Place> items = new ArrayList<LocationByNameSearchRequest.Place>(result.places);
            // Ski places follow the regular places, so the _ID values 0 to n-1 run through both
            // lists in that order.
            items.addAll(result.skiPlaces);

            for (int i = 0; i < items.size(); ++i) {
                LocationByNameSearchRequest.Place place = items.get(i);
                Uri.Builder intentDataBuilder =
                        Uri.parse("geoid://result").buildUpon().appendEncodedPath(place.countryCode);
                int flagResId = getFlagResourceId(place.countryCode);
                String drawableUri = null;
                // getIdentifier returns 0 when no drawable matches; such rows get a null icon.
                if (flagResId > 0) {
                    drawableUri = Uri.parse(packageId).buildUpon().appendPath(flagResId + "").build().toString();
                }

                // fromHtml strips markup, so "<b>Foo</b>" becomes "Foo".
                String display = Html.fromHtml(place.displayName).toString();
                suggestionsCursor.addRow(new Object[]{
                        i,
                        display,
                        drawableUri,
                        place.geoId,
                        display,
                        place.countryCode,
                        intentDataBuilder.build().toString(),
                        place.lat,
                        place.lon,
                        place.warningIdentifier
                });
            }

        } catch (Exception e) {
            // Any failure, even one partway through the loop, is only logged; the cursor is
            // returned with whatever rows were already added.
            Log.e("SearchSuggProvider", "Search failed", e);
        }
        return suggestionsCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
