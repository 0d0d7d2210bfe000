package com.elnotec.system.logging;

import android.util.Log;

/**
 * Sends each level to the matching android.util.Log call under the tag fixed at construction, such
 * as ELNOTEC or LONGLOGS.
 */
public final class AndroidLogger implements Logger {

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public final void verbose(String message) {
        Log.v(this.tag, message);
    }

    @Override
    public final void debug(String message) {
        Log.d(this.tag, message);
    }

    @Override
    public final void info(String message) {
        Log.i(this.tag, message);
    }

    @Override
    public final void warning(String message) {
        Log.w(this.tag, message);
    }

    @Override
    public final void error(String message, Exception e) {
        Log.e(this.tag, message, e);
    }
}
