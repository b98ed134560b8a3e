/*
 * Copies nine views from an inflated map screen into the fields of a GoogleMapsFragment, and
 * clears them again. GoogleMapsFragment reaches inject through ButterKnife.inject in onViewCreated
 * and reset through ButterKnife.reset in onDestroyView. The fields therefore hold views only
 * between those two lifecycle calls.
 */
package com.jaldavia.app;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

/**
 * Binds the base map screen's views; subclass injectors call it first. reset clears them again.
 */
public class GoogleMapsFragment$$ViewInjector {
    /**
     * Each findRequiredView fails when its id is missing from the layout, and the error names the
     * quoted field. A view of the wrong type fails at its cast instead. Here source is the root
     * view that onViewCreated passes in.
     */
    public static void inject(ButterKnife.Finder finder, final GoogleMapsFragment target, Object source) {
        target.infoButton = finder.findRequiredView(source, R.id.info_button, "field 'infoButton'");
        target.alertText = (TextView) finder.findRequiredView(source, R.id.alert_text, "field 'alertText'");
        target.buttonIcon = (ImageView) finder.findRequiredView(source, R.id.button_icon, "field 'buttonIcon'");
        target.content = finder.findRequiredView(source, R.id.content, "field 'content'");
        target.locationButton = (TextView) finder.findRequiredView(source, R.id.location_button, "field 'locationButton'");
        target.gotoSelectedLocation = finder.findRequiredView(source, R.id.goto_selected_location, "field 'gotoSelectedLocation'");
        target.toolbar = (Toolbar) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.bannerContainer = (ViewGroup) finder.findRequiredView(source, R.id.banner_container, "field 'bannerContainer'");
        target.settings = (ImageButton) finder.findRequiredView(source, R.id.settings, "field 'settings'");
    }

    /**
     * Sets every field back to null, so no view is held past the hierarchy it came from.
     */
    public static void reset(GoogleMapsFragment target) {
        target.infoButton = null;
        target.alertText = null;
        target.buttonIcon = null;
        target.content = null;
        target.locationButton = null;
        target.gotoSelectedLocation = null;
        target.toolbar = null;
        target.bannerContainer = null;
        target.settings = null;
    }
}
