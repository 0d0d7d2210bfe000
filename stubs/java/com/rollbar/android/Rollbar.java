/*
 * Stand-in for the rest of the Rollbar Android notifier, of which the project vendors only
 * com.rollbar.android.http.a, c, d and e: the notifier's entry point.
 */
package com.rollbar.android;

public final class Rollbar {
    /** The notifier, once initialised */
    public static a a;

    public static boolean a() {
        return a != null;
    }

    /** Reports uncaught exceptions, passing them on to the handler that was there before */
    public static void a(i handler) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof i)) {
            handler.a = current;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Sets the person the items are about */
    public static void a(h person) {
        if (a != null) {
            a.b = person;
        }
    }
}
