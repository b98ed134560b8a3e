/*
 * Callback telling a host that a location's favorite flag changed.
 */
package com.jaldavia.app.localweather;

import com.jaldavia.app.location.JaldaViaLocation;

public interface FavoriteContract {
   void onFavoriteChanged(boolean favorite, JaldaViaLocation l);
}
