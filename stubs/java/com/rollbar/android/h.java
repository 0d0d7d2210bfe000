/*
 * Stand-in for the Rollbar notifier: the person the items are about.
 */
package com.rollbar.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class h {
    private final String a;
    private final String b;
    private final String c;

    public h(String deviceId, String alias, String applicationId) {
        this.a = deviceId;
        this.b = alias;
        this.c = applicationId;
    }

    final JSONObject a() throws JSONException {
        return new JSONObject().put("id", a).putOpt("username", b).put("application_id", c);
    }
}
