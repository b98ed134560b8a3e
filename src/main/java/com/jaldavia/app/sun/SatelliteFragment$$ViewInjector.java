/*
 * Binds the radar toggle and the layer time label of the satellite fragment after the base map
 * fragment's injector has bound its own views. reset undoes both in the same order and nulls the
 * two fields.
 */
package com.jaldavia.app.sun;

import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jaldavia.app.R;
import com.jaldavia.app.maps.MapFragment$$ViewInjector;

public class SatelliteFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, SatelliteFragment target, Object source) {
        MapFragment$$ViewInjector.inject(finder, target, source);

        target.mToggleRadar = (CheckBox) finder.findRequiredView(source, R.id.toggle_radar, "field 'mToggleRadar'");
        target.mLayerTime = (TextView) finder.findRequiredView(source, R.id.image_time, "field 'mLayerTime'");
    }

    public static void reset(SatelliteFragment target) {
        MapFragment$$ViewInjector.reset(target);

        target.mToggleRadar = null;
        target.mLayerTime = null;
    }
}
