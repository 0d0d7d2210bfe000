/*
 * Stand-in for the Rollbar notifier: the scheduler that runs the vendored requests (http.a) and
 * their delayed retries (http.c).
 */
package com.rollbar.android.http;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class b {
    private static b d;

    /** Delays retries */
    public final ScheduledExecutorService a = Executors.newSingleThreadScheduledExecutor(daemon());
    /** Runs requests */
    public final Executor c = Executors.newCachedThreadPool(daemon());

    public static synchronized b a() {
        if (d == null) {
            d = new b();
        }
        return d;
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable, "rollbar");
            thread.setDaemon(true);
            return thread;
        };
    }
}
