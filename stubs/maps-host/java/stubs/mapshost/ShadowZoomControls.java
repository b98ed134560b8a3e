// Host stand-in: the zoom controls Robolectric leaves out of ZoomButtonsController (its shadow builds none), which osmdroid's MapView enables.
package stubs.mapshost;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric shadow (robolectric.properties: shadows): Robolectric's ZoomButtonsController builds
 * no controls; osmdroid's MapView still enables them, so enabling them does nothing here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomControls extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
