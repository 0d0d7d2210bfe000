package com.elnotec.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.elnotec.R;
import com.elnotec.sdk.activities.util.FullscreenHelper;

/**
 * An example full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class FullscreenActivity extends Activity {
    /**
     * Touch listener that delays the scheduled hide while the user interacts with the controls
     */
    View.OnTouchListener touchListener = new ShowControlsTouchListener(this);

    /**
     * Handler used for running delayed tasks
     */
    Handler handler = new Handler();

    /**
     * The instance of the {@link FullscreenHelper} that this sample uses to hide and show system UI
     */
    FullscreenHelper helper;

    /**
     * Runnable used to hide the system controls automatically
     */
    Runnable hideRunnable = new HideRunnable(this);



    /**
     * The helper must exist before the content view can be clicked, because the click listener
     * reads activity.helper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        View controlsView = findViewById(R.id.fullscreen_content_controls);
        View contentView = findViewById(R.id.fullscreen_content);

        // Choose a FullscreenHelper object that will take care of showing and hiding system UI
        helper = FullscreenHelper.create(this, contentView);

        // Setup helper
        helper.setup();

        // Subscribe to visibility changes to fullscreen helper
        helper.setListener(new ControlsVisibilityListener(this, controlsView));

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnClickListener(new ToggleControlsClickListener(this));

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    /**
     * The first hide is scheduled here, after onCreate, so the helper and its listener are already
     * in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        scheduleHide(100);
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    final void scheduleHide(int delay) {
        // Removing first keeps at most one pending hide, so each call pushes the deadline back.
        // Example: calls at 0 ms and 2000 ms with delay 3000 hide once, at 5000 ms.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delay);
    }
}
