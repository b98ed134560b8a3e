/*
 * Drives SearchableActivity the two ways platform search hands it a place. An ACTION_SEARCH intent
 * with a query fills SearchFragment's list from the stub server. An ACTION_VIEW suggestion intent
 * skips the list. A chosen place becomes an intent for LocationDetailActivity carrying geo_id and
 * a lowercase country_code, and the search screen then finishes. The licence-check edits are
 * committed before each test, so every activity is built past that check.
 */
package com.jaldavia.app.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.localweather.LocalWeatherTest;
import com.jaldavia.app.localweather.LocationDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system search lists places from the suggestion provider and opens the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends WithStubServer {

    /**
     * Runs before each test, so the activity built in it starts with the licence check already
     * passed; commit stores the edits before any activity exists.
     */
    @Before
    public void behindLicenceCheck() {
        behindTheLicenceCheck(RuntimeEnvironment.getApplication()).commit();
    }

    @Test
    public void searchListsPlacesWithFlagsAndAResultOpensTheDetailScreen() throws Exception {
        SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rot")).setup().get();
        SearchFragment f = (SearchFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The rows arrive from the stub server after setup has returned, so the count is polled;
        // asserting straight away would see an empty list.
        waitFor(() -> f.getListAdapter().getCount() > 0);
        ListView list = f.getListView();
        assertEquals(1, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Rotterdam", row.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, where the row is expected to carry
        // the country flag.
        assertNotNull("flag", row.getCompoundDrawables()[0]);

        // Clicking through the ListView runs the fragment's own item handler as a real tap would;
        // position 0 and id 0 pick the one row.
        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2102", detail.getStringExtra("geo_id"));
        assertEquals("nl", detail.getStringExtra("country_code"));
        assertTrue(a.isFinishing());
        // LocalWeatherTest.open builds the detail activity from this very intent, so the title
        // proves its extras alone are enough to show the place.
        LocationDetailActivity d = LocalWeatherTest.open(detail);
        assertEquals("Rotterdam", ((TextView) d.getSupportActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void aSuggestionGoesStraightToTheDetailScreen() throws Exception {
        // As the search dialog sends a suggestion: the provider's intent data plus its id, the name as extra data.
        Intent suggestion = new Intent(Intent.ACTION_VIEW, Uri.parse("geoid://result/BE/2201"))
                .putExtra(SearchManager.EXTRA_DATA_KEY, "Antwerpen");
        SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, suggestion).setup().get();
        // No list is involved for a suggestion: the detail intent is already started by the time
        // setup returns.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals("2201", detail.getStringExtra("geo_id"));
        assertEquals("Antwerpen", detail.getStringExtra("name"));
        assertEquals("be", detail.getStringExtra("country_code"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void noMatchShowsTheEmptyText() throws Exception {
        SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzzz")).setup().get();
        SearchFragment f = (SearchFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Polls until the empty view is both attached and visible, because the empty text only
        // shows once the query for zzzz has come back with no rows.
        waitFor(() -> f.getListView().getEmptyView() != null && f.getListView().getEmptyView().getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, f.getListAdapter().getCount());
        assertEquals(a.getString(R.string.no_search_results), ((TextView) f.getListView().getEmptyView()).getText().toString());
    }
}
