/*
 * Receives the intent that ActionMessage builds, opens the message's target, logs an "opened"
 * event and closes itself. It parses the trigger and message JSON from the extras and reads the
 * nested action type. For "webview" it starts ROXWebviewActivity; otherwise it sends the
 * PendingIntent stored under "notification_intent". A JSON failure skips both the routing and the
 * log, but the activity still finishes.
 */
package com.elnotec.sdk.messages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.system.logging.ElnotecLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches appropriate activities/pending intents and log a tap event.
 */
public class ELNOTECIntentLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launcherIntent = getIntent();
        String sentData = "";
        try {
            JSONObject trigger = new JSONObject(launcherIntent.getStringExtra("trigger_json"));
            String actionId = launcherIntent.getStringExtra("action_id");
            JSONObject message = new JSONObject(launcherIntent.getStringExtra("message_data"));

            // See if it's embedded or not
            String json = message.optString("action");
            JSONObject actionData = new JSONObject(json);
            String action = actionData.optString("action");

            // optString yields an empty string when the key is absent, so any type other than a
            // case-insensitive "webview" takes the PendingIntent branch.
            if (action.equalsIgnoreCase("webview")) {
                Intent i = new Intent(this, ROXWebviewActivity.class);
                sentData = launcherIntent.getStringExtra("message_data");
                i.putExtra("message_data", sentData);
                startActivity(i);
            } else {
                // We need to launch back up into the application to sate the requirements
                // of the notification, log our action and then push the original notification
                PendingIntent notificationIntent = (PendingIntent) launcherIntent
                        .getParcelableExtra("notification_intent");
                sentData = launcherIntent.getStringExtra("message_data");
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("message_data", sentData);

                try {
                    // ActionMessage.wrapIntent returns null when there is neither a URL nor a
                    // target intent, so there may be nothing to send; the fill-in extras are
                    // merged into the wrapped intent.
                    if (notificationIntent != null) {
                        notificationIntent.send(this, 0, fillInIntent);
                    }
                } catch (PendingIntent.CanceledException e) {
                    ElnotecLog.error("Couldn't launch notification intent", e);
                }
            }

            // Log the engagement with the incoming open action
            BeaconLogManager beaconLogManager = BeaconLogManager.getInstance();
            beaconLogManager.getCurrentLog().addActionEvent("opened", actionId, new Trigger(trigger));
        } catch (JSONException e) {
            ElnotecLog.error("Couldn't log opened action, json exception", e);
        }

        finish();
    }
}
