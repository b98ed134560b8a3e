/*
 * Marker event with no fields; only its type tells receivers anything.
 */
package com.jaldavia.app.maps.events;

public class TilesLoadedEvent {
    public TilesLoadedEvent() {
    }
}
