/*
 * Live place picker. Each change in the action bar search view stores the text and restarts a
 * CursorLoader against the suggestion provider, whose rows fill a CursorAdapter of names with flag
 * icons. A tapped row becomes a JaldaViaLocation with id, name, lower-cased country code and
 * coordinates, which is handed to the host. The host must be a SelectPlaceActivity. Nothing starts
 * the loader at creation; the first query runs when the search view first reports text.
 */
package com.jaldavia.app.search;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.jaldavia.app.R;
import com.jaldavia.app.location.JaldaViaLocation;

/**
 * A place picker whose list follows the search view's text. The chosen row goes to
 * SelectPlaceActivity as a JaldaViaLocation.
 */
public class SelectPlaceFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Written by onQueryTextChange and read by getSearchUri whenever the loader is created.
     */
    private String searchQuery = "";
    private CursorAdapter adapter;

    public SelectPlaceFragment() {
        // Without this, onCreateOptionsMenu is never called and the search view never appears.
        setHasOptionsMenu(true);
    }

    private Uri getSearchUri() {
        return SearchSuggestionProvider.contentUri.buildUpon().appendPath(searchQuery).build();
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
        // The empty text is only shown after some query has returned.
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
                    // The icon URI's last segment is the drawable id chosen by the provider; a
                    // null URI means no flag was found.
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
        // No initLoader call follows, so the list stays empty until the first text change.
        setListAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.select_place, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

        // Keeps the text field expanded instead of collapsing it to a search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true consumes the close event, so the search view is not cleared or
                // collapsed.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true stops SearchView from launching a search intent; the list already
                // follows each keystroke.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                // restartLoader replaces any running loader, so only results for the latest text
                // reach onLoadFinished. It uses the fragment's own LoaderManager.
                LoaderManager.getInstance(SelectPlaceFragment.this).restartLoader(0, null, SelectPlaceFragment.this);
                return true;
            }
        });
        searchView.setQueryHint(getString(R.string.search_hint));
        // Puts the cursor in the field as soon as the menu is built.
        searchView.requestFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        String geoId = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        String name = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
        String countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));

        JaldaViaLocation location = new JaldaViaLocation();
        location.id = geoId;
        location.name = name;
        // Lower-cased with the default locale, unlike the fixed locale used in SearchFragment.
        location.countryCode = countryCode.toLowerCase();
        // Coordinates come from the provider's latitude and longitude columns and are read as
        // doubles.
        location.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        location.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

        // Any host other than SelectPlaceActivity fails this cast.
        SelectPlaceActivity activity = (SelectPlaceActivity) getActivity();
        activity.onPlaceSelected(location);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), getSearchUri(), null, null, null, null);
    }

}
