/*
 * Shrinks the client's top-bar layout from its starting height to zero over 500 milliseconds,
 * setting the new height and requesting a layout pass on each animation frame.
 */
package com.elnotec.sdk.activities;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class HeightCollapseAnimation extends Animation {

	final int startHeight;
	final UrlInterceptWebViewClient client;

	HeightCollapseAnimation(UrlInterceptWebViewClient _client,
			int _startHeight) {
		super();
		client = _client;
		startHeight = _startHeight;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		setDuration(500);
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		// The height falls linearly toward zero. With startHeight 120 and interpolatedTime 0.25,
		// newHeight is 120 + (int)(0.25 * -120) = 90.
		int newHeight = startHeight
				+ (int) (interpolatedTime * (0 - startHeight));
		client.layout.getLayoutParams().height = newHeight;
		client.layout.requestLayout();
	}
}
