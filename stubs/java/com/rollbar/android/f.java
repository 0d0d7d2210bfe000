/*
 * Stand-in for the Rollbar notifier: a message item at a level.
 */
package com.rollbar.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class f {
    final String a;
    final String b;

    public f(String message, String level) {
        this.a = message;
        this.b = level;
    }

    final JSONObject a() throws JSONException {
        return new JSONObject().put("message", new JSONObject().put("body", a));
    }
}
