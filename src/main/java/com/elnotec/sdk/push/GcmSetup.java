package com.elnotec.sdk.push;

import android.os.Looper;

/**
 * A push receiver calls ELNOTECService.handleGcmMessage on its own thread, and what follows builds
 * Handlers, which need a Looper on that thread.
 */
public final class GcmSetup {
    public static void prepare() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }
}
