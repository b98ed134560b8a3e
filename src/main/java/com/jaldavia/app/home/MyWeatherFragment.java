package com.jaldavia.app.home;

import androidx.fragment.app.Fragment;

/**
 * Parent screen that embeds a LocalWeatherFragment as a child. The child reports each in-place
 * refresh of its list through onLocalWeatherUpdated.
 */
public class MyWeatherFragment extends Fragment {

    /**
     * Called by the embedded LocalWeatherFragment after it refreshed its list with new data.
     * Nothing on this screen depends on it beyond the child's own list.
     */
    public void onLocalWeatherUpdated() {
    }
}
