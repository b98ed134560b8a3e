/*
 * Shows the favourites editor: a search box for adding places, and a list with the device's
 * current location above the saved favourites. Every pick goes to the host activity through
 * EditFavoritesFragmentContract, whether it is a search suggestion, a favourite row or the
 * current-location row. Flags tell the host whether the pick is the current location and whether
 * it is new. The adapter field is created in onViewCreated and then shared by the click handler,
 * the swipe callback, onEvent and the location lookups started from onCreateView. Deleting a
 * favourite, by swipe or by its delete control, clears it from the stores first and then from the
 * adapter.
 */
package com.jaldavia.app.settings;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greysonparrelli.permiso.PermisoActivity;
import com.jaldavia.app.BR;
import com.jaldavia.app.LocationLiveData;
import com.jaldavia.app.R;
import com.jaldavia.app.api.LocationByLatLonSearchRequest;
import com.jaldavia.app.databinding.FragmentFavoriteEditBinding;
import com.jaldavia.app.databinding.ItemFavoriteLocationBinding;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.ui.BaseFragment;
import com.jaldavia.app.util.FavoritesUtil;
import com.jaldavia.app.util.ItemClickSupport;
import com.jaldavia.app.util.LocationUtil;
import com.jaldavia.app.volley.GlobalRequestQueue;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;

public class EditFavoritesFragment extends BaseFragment {
    private FragmentFavoriteEditBinding binding;
    private FavoritesUtil favoritesUtil;
    private LocationUtil locationUtil;

    private FavoriteLocationsAdapter adapter;

    /**
     * Filled from the fragment arguments by EditFavoritesFragmentBuilder.injectArguments in
     * onCreate. It gates only swiping, not the row's own delete control.
     */
    boolean allowDeletion;

    /**
     * Opens the search view expanded and focused, and turns a tapped suggestion into a new
     * JaldaViaLocation. Suggestions come from the searchable configuration registered for
     * EditFavoritesActivity, so the suggestion cursor must carry every column read below.
     */
    public void setupSearchView() {
        final SearchView searchView = binding.searchView;
        searchView.setIconifiedByDefault(false);

        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks a submitted query as handled, so pressing search does
                // nothing; only a picked suggestion adds a location.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves text changes to SearchView, which keeps querying suggestions as the
                // user types.
                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                String text = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));

                return false;

            }

            @Override
            public boolean onSuggestionClick(int position) {
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. A
                // suggestion lacking any of these six columns therefore fails instead of producing
                // a partial location.
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                String text = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
                String id = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
                String countryCode = cursor.getString(cursor.getColumnIndexOrThrow("countryCode"));
                String warningIdentifier = cursor.getString(cursor.getColumnIndexOrThrow("warningIdentifier"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                JaldaViaLocation location = new JaldaViaLocation();
                location.id = id;
                location.name = text;
                location.countryCode = countryCode;
                location.latitude = latitude;
                location.longitude = longitude;
                location.warningId = warningIdentifier;

                // Sent with current false and newLocation true, which makes the activity save it
                // to the favourites stores.
                notifyLocationPicked(location, false, true);

                // True tells SearchView the click is handled, so it does not launch its own search
                // intent.
                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(new ComponentName(getActivity(), EditFavoritesActivity.class)));
        searchView.setQueryHint(getString(R.string.search_hint));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything reads allowDeletion; it throws if the fragment was not built
        // with arguments.
        EditFavoritesFragmentBuilder.injectArguments(this);

        favoritesUtil = new FavoritesUtil(getActivity(), "my_locations");
        locationUtil = new LocationUtil(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentFavoriteEditBinding.inflate(inflater);

        FragmentActivity activity = getActivity();
        // LocationLiveData needs a PermisoActivity. Under any other host no lookups start, and the
        // row keeps the saved location set in onViewCreated.
        if (activity instanceof PermisoActivity) {
            requestCurrentLocation(activity);
        }

        // The search field is looked up inside SearchView by id to recolour its text and hint.
        EditText searchEditText = binding.searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.black));
        searchEditText.setHintTextColor(getResources().getColor(R.color.hint_color));

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSearchView();

        // Swiping a favourite toward the end edge deletes it. During the drag only the name view
        // slides, and the swiped binding variable is true while a row is held.
        final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only favourite rows can be swiped, and only toward the end edge. Headers, the
                // current-location row and the add hint never move.
                if (allowDeletion && viewHolder.getItemViewType() == FavoriteLocationsAdapter.ViewHolder.TYPE_ITEM) {
                    return makeMovementFlags(0, ItemTouchHelper.END);
                } else {
                    return makeMovementFlags(0, 0);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                // The favourite is removed from the stores before the row leaves the adapter,
                // because getLocation must read the position before removeItem drops it.
                FavoriteLocationsAdapter adapter = (FavoriteLocationsAdapter) binding.list.getAdapter();
                removeFavorite(adapter.getLocation(viewHolder.getAdapterPosition()));
                adapter.removeItem(viewHolder.getAdapterPosition());
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // During a swipe only the name view moves by dX and super is skipped, so the row
                // itself stays in place; other action states use the default drawing.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    ((ItemFavoriteLocationBinding) DataBindingUtil.getBinding(viewHolder.itemView)).nameView.setTranslationX(dX);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // ItemTouchHelper passes null here when the interaction ends; the swiped flag is
                // reset in clearView instead.
                if(viewHolder != null)
                    ((ViewDataBinding)DataBindingUtil.getBinding(viewHolder.itemView)).setVariable(BR.swiped, true);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                ((ViewDataBinding)DataBindingUtil.getBinding(viewHolder.itemView)).setVariable(BR.swiped, false);
            }
        });
        touchHelper.attachToRecyclerView(binding.list);

        // Only favourite rows get the divider gap and line.
        binding.list.addItemDecoration(new DividerDecoration(getContext(), FavoriteLocationsAdapter.ViewHolder.TYPE_ITEM));

        binding.list.setLayoutManager(new LinearLayoutManager(getContext()));

        // setupFavoritesList creates the adapter, so it must run before setCurrentLocation below
        // and before any click or event reaches the adapter field.
        setupFavoritesList();

        // The last saved location fills the current-location row until a fresh lookup replaces it.
        JaldaViaLocation savedLocation = LocationUtil.getSavedLocation(getContext());
        adapter.setCurrentLocation(savedLocation);

        ItemClickSupport.of(binding.list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                // Headers and the add hint ignore clicks. The current-location row reacts only
                // once it holds a location, since its value can still be null.
                if (adapter.getItemViewType(position) == FavoriteLocationsAdapter.ViewHolder.TYPE_ITEM) {
                    final JaldaViaLocation location = adapter.getLocation(position);
                    notifyLocationPicked(location, false, false);
                } else if (adapter.getItemViewType(position) == FavoriteLocationsAdapter.ViewHolder.TYPE_CURRENT_LOCATION) {
                    JaldaViaLocation location = adapter.getCurrentLocation();
                    if (location != null) {
                        notifyLocationPicked(location, true, false);
                    }
                }
            }
        });
    }

    /**
     * EventBus delivers JaldaViaLocation posts here while the fragment is between onResume and
     * onPause. The lookup response also calls this method directly. In both cases the
     * current-location row is replaced.
     */
    public void onEvent(JaldaViaLocation currentLocation) {
        adapter.setCurrentLocation(currentLocation);
    }

    private void setupFavoritesList() {
        List<JaldaViaLocation> locations = favoritesUtil.getLocations();
        // Remove the "current" location entry from the list
        for (Iterator<JaldaViaLocation> i = locations.iterator(); i.hasNext(); ) {
            JaldaViaLocation item = i.next();
            if ("current".equals(item.id)) {
                i.remove();
            }
        }

        // The delete control reports its row's current adapter position. That row is removed only
        // after the stores are updated, the same order a swipe uses.
        adapter = new FavoriteLocationsAdapter(locations, new FavoriteLocationsAdapter.DeleteListener() {
            @Override
            public void onDelete(final JaldaViaLocation location, final int position) {
                removeFavorite(location);
                FavoriteLocationsAdapter adapter = (FavoriteLocationsAdapter) binding.list.getAdapter();
                adapter.removeItem(position);
            }
        });
        binding.list.setAdapter(adapter);
    }

    /**
     * If the deleted favourite was the selected location, the selection falls back to
     * CURRENT_LOCATION, so it no longer names a removed entry. The id is then removed from the
     * my_locations and splash stores.
     */
    private void removeFavorite(JaldaViaLocation location) {
        JaldaViaLocation favoriteLocation = locationUtil.getSelectedLocation();
        if (favoriteLocation != null && favoriteLocation.id.equals(location.id)) {
            locationUtil.setSelectedLocation(JaldaViaLocation.CURRENT_LOCATION);
        }
        favoritesUtil.removeLocation(location.id, false);

        FavoritesUtil splashFavoritesUtil = new FavoritesUtil(getActivity(), "splash");
        splashFavoritesUtil.removeLocation(location.id, true);
    }

    private void notifyLocationPicked(JaldaViaLocation location, boolean current, boolean newLocation) {
        // The host activity must implement EditFavoritesFragmentContract; any other host fails
        // this cast with ClassCastException.
        EditFavoritesFragmentContract root = (EditFavoritesFragmentContract) getActivity();
        root.onLocationSelected(location, current, newLocation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so current-location events posted
        // while paused are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public interface EditFavoritesFragmentContract {
        void onLocationSelected(JaldaViaLocation location, boolean current, boolean newLocation);
    }

    /**
     * Observes device location for the fragment view's lifecycle. Each non-null fix triggers a lat/lon
     * lookup whose result replaces the current-location row, and a failed lookup leaves the row
     * unchanged.
     */
    protected void requestCurrentLocation(FragmentActivity fragmentActivity) {
        LocationLiveData locationLiveData = new LocationLiveData((PermisoActivity) fragmentActivity);
        // With the view lifecycle owner, fixes arrive only while the view is started, after
        // onViewCreated has built the adapter. Observation stops when the view is destroyed.
        locationLiveData.observe(getViewLifecycleOwner(), new Observer<Location>() {
            @Override
            public void onChanged(@Nullable Location location) {
                // A null fix is ignored, so the row keeps its last value.
                if (location == null) return;

                Request<?> request = new LocationByLatLonSearchRequest(location, new Response.Listener<JaldaViaLocation>() {
                    @Override
                    public void onResponse(JaldaViaLocation response) {
                        onEvent(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

                // Lookups go on the shared global Volley queue. Each new fix adds another request,
                // and each successful response replaces the row again, so the last to arrive wins.
                RequestQueue globalQueue = GlobalRequestQueue.getInstance();
                globalQueue.add(request);
            }
        });
    }

}
