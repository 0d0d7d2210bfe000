package com.elnotec.sdk.activities.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;

/**
 * Use this on Honeycomb devices and above. Hides and shows the system ui
 * through the view's system ui visibility flags.
 */
@TargetApi(11)
public final class HoneycombFullscreenHelper extends LegacyFullscreenHelper {
    /**
     * Separate from the parent's visible field. Only SystemUiVisibilityListener updates it, when
     * the system reports a change.
     */
    boolean systemUiVisible = true;
    int flagsMask;
    int visibleFlags;
    private int hiddenFlags;
    private OnSystemUiVisibilityChangeListener visibilityListener = new SystemUiVisibilityListener(this);    

    protected HoneycombFullscreenHelper(Activity a, View systemUisContainer) {
        super(a, systemUisContainer);
        visibleFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        hiddenFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        // flagsMask holds the flags whose presence in a reported visibility means the UI is
        // hidden.
        flagsMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if ((flags & 2) != 0) {
            visibleFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hiddenFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        // Passes if either bit 2 or bit 4 is set. With the default of 6, both branches run.
        if ((flags & 6) != 0) {
            visibleFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hiddenFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            flagsMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    /**
     * Sets up the system ui visibility listener
     */
    @Override
    public final void setup() {
       // Replaces the parent's setup, so the window layout flags are never set on this path.
       view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    /**
     * Hide the system ui
     */
    @Override
	public final void hide() {
        // Does not notify the listener or update systemUiVisible. Both happen when the system
        // reports the change.
        view.setSystemUiVisibility(hiddenFlags);
    }

    /**
     * Show the system ui
     */
    @Override
	public final void show() {
        view.setSystemUiVisibility(visibleFlags);
    }

    /**
     * @return true if the system ui is not hidden
     */
    @Override
    public final boolean isVisible() {
        return systemUiVisible;
    }
}
