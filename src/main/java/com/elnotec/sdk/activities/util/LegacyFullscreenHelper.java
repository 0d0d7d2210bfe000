package com.elnotec.sdk.activities.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Use this on pre-Honeycomb devices. Supports just the notification bar near
 * the top of the screen.
 */
public class LegacyFullscreenHelper extends FullscreenHelper {
    private boolean visible = true;

    protected LegacyFullscreenHelper(Activity a, View systemUisContainer) {
        super(a, systemUisContainer);
    }

    /**
     * Let the window lay out over the whole screen unless flag bit 1 is set
     */
    @Override
    public void setup() {
        // With the default flags of 6, bit 1 is clear, so the window is laid out over the whole
        // screen.
        if ((flags & 1) == 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * @return true if the system ui is not hidden
     */
    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Hide the notification bar and notify the listener that it has changed.
     */
    @Override
    public void hide() {
        // The window fullscreen flag changes only when flag bit 2 is set. The listener is notified
        // either way.
        if ((flags & 2) != 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The listener runs before visible is updated, so isVisible() inside the callback still
        // reports the old state.
        listener.onVisibilityChanged(false);
        visible = false;
    }

    /**
     * Show the notification bar and notify the listeners that it has changed.
     */
    @Override
    public void show() {
        if ((flags & 2) != 0) {
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        listener.onVisibilityChanged(true);
        visible = true;
    }
}
