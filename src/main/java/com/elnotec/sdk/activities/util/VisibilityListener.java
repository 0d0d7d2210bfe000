package com.elnotec.sdk.activities.util;

/**
 * Listener that is notified when the visibility of the system ui changes
 *
 */
public interface VisibilityListener {
    /**
     * Callback with the visibility of the system ui
     * @param visible true if the system ui is shown
     */
    void onVisibilityChanged(boolean visible);
}
