/*
 * Receives system UI visibility changes for its owning Honeycomb helper and turns them into the
 * helper's visible state and listener calls. A change with any masked flag set counts as hidden;
 * otherwise the helper applies its visible flags again. Below Jelly Bean, the action bar and the
 * window's fullscreen flag are also hidden or shown to match.
 */
package com.elnotec.sdk.activities.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.WindowManager;

@TargetApi(11)
final class SystemUiVisibilityListener implements OnSystemUiVisibilityChangeListener {

    final HoneycombFullscreenHelper owner;

    SystemUiVisibilityListener(HoneycombFullscreenHelper honeycombFullscreenHelper) {
        owner = honeycombFullscreenHelper;
    }

    @SuppressWarnings("deprecation")
	@Override
    @SuppressLint("NewApi")
    public final void onSystemUiVisibilityChange(int flags) {
        // Any of the masked flags being set means the system ui has been hidden
        if ((flags & owner.flagsMask) != 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                owner.activity.getActionBar().hide();
                owner.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // The listener is called before systemUiVisible changes, so isVisible() in the callback
            // returns the previous state.
            owner.listener.onVisibilityChanged(false);
            owner.systemUiVisible = false;
        } else {
            // Applying the visible flags again keeps the layout flags in place after the system
            // has cleared the hide flags.
            owner.view.setSystemUiVisibility(owner.visibleFlags);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                owner.activity.getActionBar().show();
                owner.activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            owner.listener.onVisibilityChanged(true);
            owner.systemUiVisible = true;
        }
    }
}
