/*
 * Closes the web-view activity when a click reaches this listener, by calling finish on the
 * activity it was given.
 */
package com.elnotec.sdk.activities;

import android.view.View;
import android.view.View.OnClickListener;

final class CloseActivityClickListener implements OnClickListener {
	final ROXWebviewActivity activity;
	
	CloseActivityClickListener(ROXWebviewActivity _activity) {
		activity = _activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
