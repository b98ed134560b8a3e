/*
 * Handles both search entry points. A suggestion tap, whose intent data carries the country code
 * and geo id, is forwarded straight to LocationDetailActivity. A typed search shows a
 * SearchFragment.
 */
package com.jaldavia.app.search;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.R;
import com.jaldavia.app.localweather.LocationDetailActivity;

import java.util.Locale;

/**
 * A simple wrapper around the SearchFragment that passes the search query
 */
public class SearchableActivity extends com.jaldavia.app.BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);

        Uri intentData = getIntent().getData();
        if (intentData != null) {
            String id = intentData.getLastPathSegment();
            String countryCode = intentData.getPathSegments().get(0);

            Intent intent = new Intent(this, LocationDetailActivity.class);
            intent.putExtra("geo_id", id);
            // The search framework puts the row's intent extra data, the display name, under
            // EXTRA_DATA_KEY.
            intent.putExtra("name", getIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY));
            intent.putExtra("country_code", countryCode.toLowerCase(Locale.US));
            // This activity finishes at once, so the flag keeps it from being treated as the one
            // to return to.
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

            setResult(RESULT_OK);

            startActivity(intent);
            finish();
        } else if (savedInstanceState == null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(R.id.fragment, new SearchFragment(), null);
            tx.commit();
        }
    }

}
