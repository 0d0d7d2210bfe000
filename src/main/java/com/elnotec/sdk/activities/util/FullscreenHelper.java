package com.elnotec.sdk.activities.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Abstract superclass for what should be able to hide and show system UI
 * elements.
 *
 */
public abstract class FullscreenHelper {
	/**
	 * Creates an appropriate fullscreen helper for the current platform.
	 *
	 * @param activity
	 *            The activity in which the {@code systemUisContainer} is
	 * @param systemUisContainer
	 *            The container to which system UI hide and show happens.
	 */
	public static FullscreenHelper create(Activity activity,
			View systemUisContainer) {
		// API 11 and above get HoneycombFullscreenHelper, which uses view system UI flags. Older
		// versions use window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new HoneycombFullscreenHelper(activity, systemUisContainer);
		} else {
			return new LegacyFullscreenHelper(activity, systemUisContainer);
		}
	}

	/**
	 * The view whose system uis we are hiding and showing.
	 */
	protected View view;

	/**
	 * Activity owning the view.
	 */
	protected Activity activity;

	/**
	 * Flags used during hiding and showing the view
	 */
	protected int flags;

	/**
	 * Listener for the visibility of the system ui changes
	 */
	protected VisibilityListener listener = noOpListener;
	
	/**
	 * Protected constructor that stores the view that contains the system ui,
	 * to which hide and show actions will happen
	 * 
	 * @param a
	 *            Activity owning the view
	 * @param systemUisContainer
	 *            The view whose system uis are hidden and shown
	 */
	protected FullscreenHelper(Activity a, View systemUisContainer) {
		view = systemUisContainer;
		activity = a;
		// This is set before any subclass constructor body runs, because HoneycombFullscreenHelper
		// reads flags in its constructor. With 6, bit 1 is clear and bits 2 and 4 are set.
		flags = 6;
	}

	/**
	 * Subclasses should perform any initial setup
	 */
	public abstract void setup();
	
	/**
	 * 
	 * @return true if the system ui is not hidden
	 */
	public abstract boolean isVisible();

	/**
	 * Subclasses should hide the system ui and call the listener if set.
	 */
	public abstract void hide();

	/**
	 * Subclasses should show the system ui and call the listener if set.
	 */
	public abstract void show();

	/**
	 * Sets the visibility listener.
	 * 
	 * @param listener
	 *            Listener to notify when visibility changes.
	 */
	public final void setListener(VisibilityListener listener) {
		// Must not be null, because subclasses call the listener without a check. The default is
		// the static no-op instance, which exists before any constructor runs.
		this.listener = listener;
	}

	/**
	 * A no-op listener used so that the listener can be called safely
	 * if the user fails to set one
	 */
	private static VisibilityListener noOpListener = new NoOpVisibilityListener();
}
