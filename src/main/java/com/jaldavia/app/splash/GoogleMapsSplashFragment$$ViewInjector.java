/*
 * Binds the splash fragment's views from a layout source and wires their click handlers, on top of
 * the binding the parent map fragment's injector performs. inject runs the parent injector first,
 * then looks up each required view by id, casts it to its field type and stores it on the target.
 * The play/pause, expand and location views also get click listeners that call back into the
 * fragment. reset clears the parent's fields first, then sets every field that inject assigned
 * back to null.
 */
package com.jaldavia.app.splash;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jaldavia.app.GoogleMapsFragment$$ViewInjector;
import com.jaldavia.app.R;
import com.jaldavia.app.widget.FluidPrecipChart;

public class GoogleMapsSplashFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final GoogleMapsSplashFragment target, Object source) {
        // The parent injector runs before any splash view is looked up, so the inherited fields
        // are bound by the time the splash fields are.
        GoogleMapsFragment$$ViewInjector.inject(finder, target, source);
        View view;
        // The description string only names the field and method this lookup serves; ButterKnife
        // puts it in the error it raises when the required view is missing.
        view = finder.findRequiredView(source, R.id.play_pause, "field 'playPauseToggle' and method 'togglePlayPause'");
        target.playPauseToggle = (CheckBox) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // The cast holds because this listener is attached to the play_pause view,
                        // which was just stored as a CheckBox.
                        target.togglePlayPause((CheckBox) clicked);
                    }
                });
        target.precipitationGraph = finder.findRequiredView(source, R.id.precipiation_graph, "field 'precipitationGraph'");
        target.precipitationGraphChart = (FluidPrecipChart) finder.findRequiredView(source, R.id.precip_chart, "field 'precipitationGraphChart'");
        target.graphbuttonIcon = (ImageView) finder.findRequiredView(source, R.id.graph_splash_icon, "field 'graphbuttonIcon'");
        target.graphAlertText = (TextView) finder.findRequiredView(source, R.id.graph_alert_text, "field 'graphAlertText'");
        target.precipAmount = (TextView) finder.findRequiredView(source, R.id.precip_amount, "field 'precipAmount'");
        target.imageTime = (TextView) finder.findRequiredView(source, R.id.image_time, "field 'imageTime'");
        // Clicks on this view are routed to toggleGraph.
        view = finder.findRequiredView(source, R.id.expand, "field 'expandButton' and method 'collapse'");
        target.expandButton = view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        target.toggleGraph(clicked);
                    }
                });
        target.splashSelection = (RadioGroup) finder.findRequiredView(source, R.id.splash_selection_group, "field 'splashSelection'");
        target.lastHour = (RadioButton) finder.findRequiredView(source, R.id.last_hour, "field 'lastHour'");
        target.nextTwoHours = (RadioButton) finder.findRequiredView(source, R.id.next_two_hours, "field 'nextTwoHours'");
        // This view is bound only for its click handler, so no field is assigned and reset has
        // nothing to clear for it.
        view = finder.findRequiredView(source, R.id.location_button, "method 'onEditLocation'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        target.onEditLocation();
                    }
                });
    }

    /**
     * Parent fields are cleared first, then each splash field set in inject. The click listeners
     * stay on the views, which themselves are no longer referenced.
     */
    public static void reset(GoogleMapsSplashFragment target) {
        GoogleMapsFragment$$ViewInjector.reset(target);
        target.playPauseToggle = null;
        target.precipitationGraph = null;
        target.precipitationGraphChart = null;
        target.graphbuttonIcon = null;
        target.graphAlertText = null;
        target.precipAmount = null;
        target.imageTime = null;
        target.expandButton = null;
        target.splashSelection = null;
        target.lastHour = null;
        target.nextTwoHours = null;
    }
}
