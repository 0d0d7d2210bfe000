package com.elnotec.sdk.activities;

import android.view.View;

import com.elnotec.sdk.activities.util.FullscreenHelper;

/**
 * Click listener that toggles the visibility of the system controls upon click in view
 *
 */
final class ToggleControlsClickListener implements View.OnClickListener {


    final FullscreenActivity activity;

    ToggleControlsClickListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        // Update the visibility
        FullscreenHelper helper = activity.helper;

        // Flips whatever isVisible() reports. On the Honeycomb helper that state changes only
        // after the system reports the new visibility.
        if (helper.isVisible()) {
            helper.hide();
        } else {
            helper.show();
        }
    }
}
