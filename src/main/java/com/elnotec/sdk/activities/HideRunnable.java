package com.elnotec.sdk.activities;

/**
 * FullscreenActivity's scheduled hide of the system UI.
 */
final class HideRunnable implements Runnable {
    final FullscreenActivity activity;

    HideRunnable(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.helper.hide();
    }
}
