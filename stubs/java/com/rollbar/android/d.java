/*
 * Stand-in for the Rollbar notifier: hands reported messages and exceptions to the notifier, if
 * it is initialised.
 */
package com.rollbar.android;

import android.util.Log;

import org.json.JSONException;

public final class d {
    public static void a(f message) {
        try {
            if (Rollbar.a()) {
                Rollbar.a.a(message.b, message.a());
            }
        } catch (JSONException ex) {
            Log.w("Rollbar", "Couldn't build message item", ex);
        }
    }

    public static void a(e exception) {
        try {
            if (Rollbar.a()) {
                Rollbar.a.a(exception.b, exception.a());
            }
        } catch (JSONException ex) {
            Log.w("Rollbar", "Couldn't build exception item", ex);
        }
    }
}
