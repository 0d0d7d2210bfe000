/*
 * Stand-in for the Rollbar notifier: an exception item at a level, with the message it came with.
 */
package com.rollbar.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class e {
    final Throwable a;
    final String b;
    final String c;

    public e(Throwable exception, String level, String message) {
        this.a = exception;
        this.b = level;
        this.c = message;
    }

    final JSONObject a() throws JSONException {
        JSONObject exception = new JSONObject().put("description", c);
        JSONArray frames = new JSONArray();
        if (a != null) {
            exception.put("class", a.getClass().getName()).put("message", String.valueOf(a.getMessage()));
            for (StackTraceElement element : a.getStackTrace()) {
                frames.put(new JSONObject().put("filename", String.valueOf(element.getFileName()))
                        .put("lineno", element.getLineNumber())
                        .put("method", element.getClassName() + "." + element.getMethodName()));
            }
        } else {
            exception.put("class", "Error");
        }
        return new JSONObject().put("trace", new JSONObject().put("frames", frames).put("exception", exception));
    }
}
