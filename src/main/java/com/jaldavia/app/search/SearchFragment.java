/*
 * Lists location search results for the query carried by the host activity's intent, and opens the
 * detail screen for the result the user taps. The query is appended to the suggestion provider's
 * content URI. A CursorLoader runs it in the background, and the resulting cursor is swapped into
 * a CursorAdapter that shows each row as a text view with an optional flag icon. A tap reads the
 * geo id, name and country code from the row, starts LocationDetailActivity with them and finishes
 * the host.
 */
package com.jaldavia.app.search;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.jaldavia.app.R;
import com.jaldavia.app.localweather.LocationDetailActivity;

import java.util.Locale;

public class SearchFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Created in onActivityCreated and fed by the loader callbacks; its current cursor is what the
     * click handler reads rows from.
     */
    private CursorAdapter adapter;

    private Uri getSearchUri() {
        // appendPath encodes the raw query as a single path segment, which the provider reads back
        // with getLastPathSegment.
        return SearchSuggestionProvider.contentUri.buildUpon().appendPath(getActivity().getIntent().getStringExtra(SearchManager.QUERY)).build();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDrawSelectorOnTop(true);
        getListView().setSelector(R.drawable.list_selector);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Set only once a load has finished, so the no-results text does not appear while the
        // first search is still running.
        setEmptyText(getString(R.string.no_search_results));
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new CursorAdapter(getActivity(), null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView textView = (TextView) view;
                String intentExtra = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
                String drawableUri = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1));
                int drawableId = 0;
                if (drawableUri != null) {
                    // The provider builds the icon URI with the resource id as its last segment,
                    // so parseId recovers it; for example ".../42" gives 42.
                    drawableId = (int) ContentUris.parseId(Uri.parse(drawableUri));
                }

                // Places without a flag drawable get no icon
                textView.setCompoundDrawablesWithIntrinsicBounds(drawableId != 0 ? context.getResources().getDrawable(drawableId) : null, null, null, null);
                textView.setText(intentExtra);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.search_result, parent, false);
            }
        };
        setListAdapter(adapter);
        // Loader id 0 on the activity's LoaderManager; after recreation, initLoader reuses the
        // existing loader and its data instead of running the search again.
        LoaderManager.getInstance(getActivity()).initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        String geoId = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        String name = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
        String countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));

        Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
        intent.putExtra("geo_id", geoId);
        intent.putExtra("name", name);
        // Lower-cased with a fixed locale so the result does not depend on the device language.
        intent.putExtra("country_code", countryCode.toLowerCase(Locale.US));
        startActivity(intent);
        // Finishing the host takes the results screen off the back stack.
        getActivity().finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), getSearchUri(), null, null, null, null);
    }
}
