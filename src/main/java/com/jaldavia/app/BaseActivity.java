package com.jaldavia.app;

import com.greysonparrelli.permiso.PermisoActivity;
import com.jaldavia.app.analytics.Analytics;

/**
 * Base of the app's screens. As a PermisoActivity it can run Permiso permission requests (the
 * location resolver and the favourites editor need that). Subclasses name their screen through
 * one of the hooks below; the name is tracked each time the screen resumes.
 */
public class BaseActivity extends PermisoActivity {

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.INSTANCE.trackScreen(this, getTrackedScreenName());
    }

    /**
     * Screen name of a page whose title is only known at run time; null when there is none.
     */
    protected String getPageTitle() {
        return null;
    }

    /**
     * Fixed screen name of this screen; null when there is none.
     */
    protected String getScreenName() {
        return null;
    }

    /**
     * Screen name of the ad-free (subscription) screens; null when there is none.
     */
    protected String getAdFreeLabel() {
        return null;
    }

    /**
     * The first name a subclass gives: screen name, page title, then ad-free label.
     */
    protected String getTrackedScreenName() {
        String name = getScreenName();
        if (name == null) {
            name = getPageTitle();
        }
        if (name == null) {
            name = getAdFreeLabel();
        }
        return name;
    }
}
