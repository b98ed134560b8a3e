/*
 * Binds and unbinds the views of the pro splash fragment. inject first runs the base splash
 * fragment's injector and then looks up the settings button, which must be present in the layout;
 * reset clears the base bindings and then that field.
 */
package com.jaldavia.app.splash.pro;

import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class SplashMapFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, SplashMapFragment target, Object source) {
        com.jaldavia.app.splash.SplashMapFragment$$ViewInjector.inject(finder, target, source);

        target.mSettings = (ImageButton) finder.findRequiredView(source, R.id.settings, "field 'mSettings'");
    }

    public static void reset(SplashMapFragment target) {
        com.jaldavia.app.splash.SplashMapFragment$$ViewInjector.reset(target);

        target.mSettings = null;
    }
}
