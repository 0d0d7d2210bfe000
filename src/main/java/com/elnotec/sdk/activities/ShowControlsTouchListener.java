package com.elnotec.sdk.activities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that delays the hiding of the system controls
 *
 */
final class ShowControlsTouchListener implements View.OnTouchListener {

    final FullscreenActivity activity;

    ShowControlsTouchListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Each touch pushes the pending hide 3000 ms out.
        activity.scheduleHide(3000);
        // False leaves the touch unconsumed, so the button still handles it.
        return false;
    }
}
