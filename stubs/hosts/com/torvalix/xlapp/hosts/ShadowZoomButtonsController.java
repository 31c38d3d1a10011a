/*
 * Host glue: Robolectric cannot build the platform's zoom button panel, so
 * android.widget.ZoomButtonsController has no controls and osmdroid's MapView fails when it
 * enables them. On this host the zoom buttons are a panel that is never shown.
 */
package com.torvalix.xlapp.hosts;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    /**
     * Ignores the flag; Android's controller shows or hides its zoom panel.
     */
    @Implementation
    protected void setVisible(boolean visible) {
    }
}
