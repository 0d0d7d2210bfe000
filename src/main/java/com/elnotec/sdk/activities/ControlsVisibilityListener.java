package com.elnotec.sdk.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.elnotec.sdk.activities.util.VisibilityListener;

/**
 * Visibility listener that updates a view based on system visibility changes
 *
 */
final class ControlsVisibilityListener implements VisibilityListener {
    // Looked up on first use and cached afterwards
    int cachedHeight;
    int cachedDuration;

    final View view;

    final FullscreenActivity activity;

    ControlsVisibilityListener(FullscreenActivity activity, View controlsView) {
        this.activity = activity;
        this.view = controlsView;
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
    public final void onVisibilityChanged(boolean visible) {
        // Version 13 or above animates the view. Older versions only switch its visibility.
        if (Build.VERSION.SDK_INT >= 13) {
            // A zero height means the view was not measured yet, so it is read again on the next
            // call.
            if (cachedHeight == 0) {
                cachedHeight = view.getHeight();
            }

            if (cachedDuration == 0) {
                cachedDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
            }

            // Slide the controls view into place when visible, or down by its own height when hidden.
            view.animate()
                    .translationY(visible ? 0 : cachedHeight)
                    .setDuration(cachedDuration);
        } else {
            // If the ViewPropertyAnimator APIs aren't available, simply show
            // or hide the view.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // Each show schedules an automatic hide 3000 ms later.
        if (visible) {
            // Schedule a hide().
            activity.scheduleHide(3000);
        }
    }
}
