/*
 * Binds MapFragment's view fields from a view tree. The location button is looked up as optional
 * and may be left null, while the map container is a required lookup. reset sets both fields back
 * to null.
 */
package com.jaldavia.app.maps;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

// Generated code from Butter Knife. Do not modify!
public class MapFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jaldavia.app.maps.MapFragment target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.location_button);
    target.mLocationButton = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.map_container, "field 'mMapContainer'");
    target.mMapContainer = (android.view.ViewGroup) view;
  }

  public static void reset(com.jaldavia.app.maps.MapFragment target) {
    target.mLocationButton = null;
    target.mMapContainer = null;
  }
}
