/*
 * Shows the weather list for one location, fixed by locationId or, when that is null, taken from a
 * JaldaViaLocation posted on the EventBus. loadLocation chains a location data request and a meteo
 * block request on the shared Volley queue, and showWeather builds a LocalWeatherAdapter on the
 * first success, refreshes it afterwards or shows a no-data message. onResume registers for events
 * and ad-free changes that trigger reload, and onPause undoes both and cancels the pending
 * requests.
 */
package com.jaldavia.app.localweather;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldavia.app.R;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.api.LocationDataRequest;
import com.jaldavia.app.api.MeteoBlockRequest;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.home.MyWeatherFragment;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.model.MeteoBlockResponse;
import com.jaldavia.app.ui.BaseListFragment;
import com.jaldavia.app.volley.GlobalRequestQueue;

import de.greenrobot.event.EventBus;

import rx.Subscription;
import rx.functions.Action1;

public class LocalWeatherFragment extends BaseListFragment implements LocalWeatherAdapter.FavoriteListener, LocalWeatherAdapter.SplashFlashListener {
    /**
     * Package-private settings; onCreate hands the fragment to
     * LocalWeatherFragmentBuilder.injectArguments before anything loads.
     */
    String locationId;
    int itemLayoutRes;
    int headerLayoutRes;
    boolean showAds;
    Boolean favoriteAllowed;
    Ads.TargetZone adTargetZone;
    LocalWeatherAdapter adapter;
    private JaldaViaLocation currentLocation;
    private Subscription subscription;
    /**
     * The id last requested, which reload reuses; it differs from locationId when the location
     * came from an event.
     */
    private String currentLocationId;

    private void loadLocation(String locationId) {
        // Stored before the null check, so a later reload with a null id also does nothing.
        this.currentLocationId = locationId;
        if (locationId == null) {
            return;
        }

        LocationDataRequest request = new LocationDataRequest(locationId,
            new Response.Listener<LocationData>() {
                @Override
                public void onResponse(final LocationData data) {

                    // Chained inside the first response because rendering needs both results. On
                    // failure it logs and shows the no-data state.
                    MeteoBlockRequest meteoBlockRequest = new MeteoBlockRequest(new Response.Listener<MeteoBlockResponse>() {
                        @Override
                        public void onResponse(MeteoBlockResponse response) {
                            // data is the location response captured from the outer callback, so
                            // both results reach the adapter together.
                            showWeather(data, response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("LocalWeatherFragment", "Error fetching meteo block", error);
                            showWeather(null, null);
                        }
                    });

                    // Tagged like the location request, so cancelAll in onPause cancels it too.
                    meteoBlockRequest.setTag(LocalWeatherFragment.this);
                    GlobalRequestQueue.getInstance()
                            .add(meteoBlockRequest);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("LocalWeatherFragment", "Error fetching location data", error);
                    showWeather(null, null);
                }
            });

        request.setTag(this);
        GlobalRequestQueue.getInstance().add(request);
    }

    private void showWeather(LocationData data, MeteoBlockResponse meteoBlock) {
        // Reached on success and on failure alike, so the refresh spinner stops in both cases.
        refreshLayout.setRefreshing(false);
        if (data == null) {
            showMessage(R.drawable.ic_warning_message, getString(R.string.widget_no_data), 0, true);
            setListAdapter(new ArrayAdapter(getContext(), 0));
            // Dropping the adapter makes the next successful load build a new one rather than
            // refresh a list that was replaced.
            adapter = null;
        } else {
            currentLocation = new JaldaViaLocation(data.geo);
            // This local flag is read from billing at render time and is passed alongside the
            // showAds field; both reach the adapter.
            boolean showAds = !InAppBillingUtil.instance.isAdFree().booleanValue();

            if (adapter == null) {
                // A response can arrive after the fragment lost its activity; with none to build
                // the adapter on, the result is dropped.
                if (getActivity() == null) {
                    return;
                }

                adapter = new LocalWeatherAdapter(getActivity(), null, data, meteoBlock, this.showAds, adTargetZone, itemLayoutRes, headerLayoutRes, favoriteAllowed, this, this, refreshLayout, showAds);
                adapter.setAdExtra(adData);
                setListAdapter(adapter);
            } else {
                adapter.refreshItems(data, meteoBlock, this.showAds, showAds);
                // Only refreshes notify a MyWeatherFragment parent; the first build does not.
                Fragment fragment = getParentFragment();
                if( fragment != null && fragment instanceof MyWeatherFragment) {
                    ((MyWeatherFragment)fragment).onLocalWeatherUpdated();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Each ad-free emission triggers a full reload so the list picks up the new ad state;
        // onPause relies on this subscription existing.
        subscription = InAppBillingUtil.instance.observeAdFree(new Action1<Boolean>() {
            @Override
            public void call(Boolean showAds) {
                reload();
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void reload() {
        loadLocation(currentLocationId);
    }

    /**
     * The host activity must implement FavoriteContract or the cast throws ClassCastException;
     * currentLocation stays null until the first successful load.
     */
    @Override
    public void onFavoriteChanged(boolean favorite) {
        ((FavoriteContract) getActivity()).onFavoriteChanged(favorite, currentLocation);
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * True when the fragment follows posted locations rather than a fixed id.
     */
    public boolean hasNoLocation() {
        return locationId == null;
    }

    @Override
    public void onFavoriteClick(boolean favorite) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no fixed id, loading waits for a JaldaViaLocation event in onEvent.
        if (locationId != null) {
            loadLocation(locationId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalWeatherFragmentBuilder.injectArguments(this);
    }

    /**
     * The host activity must implement LocalWeatherFragmentContract, as onSplashClicked also
     * requires.
     */
    @Override
    public void onFlashClicked(JaldaViaLocation location) {
        ((LocalWeatherFragmentContract) getActivity()).openFlashMap(location);
    }

    /**
     * Events are ignored when a fixed locationId was set, so only fragments without one follow the
     * posted location.
     */
    public void onEvent(JaldaViaLocation location) {
        if(locationId == null) {
            loadLocation(location.id);
        }
    }

    @Override
    public void onSplashClicked(JaldaViaLocation location) {
        ((LocalWeatherFragmentContract) getActivity()).openSplashMap(location);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume set up, so no reload, event or late response reaches a paused
        // fragment.
        subscription.unsubscribe();
        EventBus.getDefault().unregister(this);
        GlobalRequestQueue.getInstance().cancelAll(this);
    }

    public interface LocalWeatherFragmentContract {
        public void openFlashMap(JaldaViaLocation location);
        public void openSplashMap(JaldaViaLocation location);
    }
}
