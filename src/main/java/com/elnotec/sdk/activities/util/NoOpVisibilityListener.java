/*
 * Ignores visibility changes, so callers can notify without a null check.
 */
package com.elnotec.sdk.activities.util;

final class NoOpVisibilityListener implements VisibilityListener {
    @Override
    public final void onVisibilityChanged(boolean visible) {
        // no-op
    }

}
