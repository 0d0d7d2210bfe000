/*
 * Stand-in for the Rollbar notifier: reports an uncaught exception, then passes it on.
 */
package com.rollbar.android;

public final class i implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler a;

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        d.a(new e(throwable, "critical", "Uncaught exception in " + thread.getName()));
        if (a != null) {
            a.uncaughtException(thread, throwable);
        }
    }
}
