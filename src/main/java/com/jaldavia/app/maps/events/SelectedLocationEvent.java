/*
 * Event that carries one JaldaViaLocation, given to the constructor and exposed as a public final
 * field.
 */
package com.jaldavia.app.maps.events;

import com.jaldavia.app.location.JaldaViaLocation;

public class SelectedLocationEvent {
    public final JaldaViaLocation location;

    public SelectedLocationEvent(JaldaViaLocation result, boolean success) {
        location = result;
    }
}
