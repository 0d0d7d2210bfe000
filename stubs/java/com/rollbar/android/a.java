/*
 * Stand-in for the Rollbar notifier: builds an item from what it is handed and posts it to the
 * Rollbar API through the vendored com.rollbar.android.http.a, with its retries.
 */
package com.rollbar.android;

import android.content.Context;
import android.util.Log;


import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class a implements com.rollbar.android.http.e {
    /** Where items are posted */
    private static final String ENDPOINT = "https://api.rollbar.com/api/1/item/";

    private final String accessToken;
    private final String environment;
    private final String packageName;
    h b;

    public a(Context context, String accessToken, String environment) {
        this.accessToken = accessToken;
        this.environment = environment;
        this.packageName = context.getPackageName();
    }

    final void a(String level, JSONObject body) {
        try {
            JSONObject data = new JSONObject();
            data.put("environment", environment);
            data.put("level", level);
            data.put("platform", "android");
            data.put("language", "java");
            data.put("timestamp", System.currentTimeMillis() / 1000);
            data.put("body", body);
            data.put("client", new JSONObject().put("android", new JSONObject().put("package", packageName)));
            if (b != null) {
                data.put("person", b.a());
            }
            JSONObject item = new JSONObject();
            item.put("access_token", accessToken);
            item.put("data", data);

            com.rollbar.android.http.a request = new com.rollbar.android.http.a(new URL(ENDPOINT), "POST", this);
            request.a("Content-Type", "application/json");
            request.a = item.toString().getBytes(StandardCharsets.UTF_8);
            com.rollbar.android.http.b.a().c.execute(request);
        } catch (JSONException | MalformedURLException ex) {
            Log.w("Rollbar", "Couldn't build item", ex);
        }
    }

    @Override
    public final void a(com.rollbar.android.http.d result) {
        Log.w("Rollbar", "Item not sent: " + result);
    }

    @Override
    public final void a() {
        Log.d("Rollbar", "Item sent");
    }
}
