package com.elnotec.sdk.messages;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.Action;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.TriggerSource;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.ElnotecLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action message used to display a message in ELNOTEC.
 */
public final class ActionMessage implements ActionCallback {

    public Trigger triggerData;
    public String actionId;
    public String messageUrl;
    public Context context;
    private JSONObject actionJson;
    private JSONObject triggerJson;

    public ActionMessage(Action action, TriggerSource trigger, String url) throws JSONException {
        actionJson = action.toJson();
        actionId = actionJson.getString("id");
        triggerJson = trigger.toJson();
        triggerData = trigger.getTrigger();
        messageUrl = url;
    }

    /**
     * Converts this action into a json object.
     *
     * @return The JSONObject that represents this action
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", actionJson);
        json.put("trigger", triggerJson);
        json.put("message_url", messageUrl);
        return json;
    }

    /**
     * Displays the message. This should only be called when the activity is in the foreground or
     * immediately upon receiving a request to show messages while in the foreground.
     */
    public void show(FragmentActivity activity) throws JSONException {
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        // The negative button only appears for a non-empty URL. Without a URL, the single button
        // just acknowledges the message.
        dialogFragment.message = actionJson.getString("message");
        dialogFragment.positiveLabel = "OK!";
        // We'll need a negative button if a URL for the message is present
        dialogFragment.listener = this;
        String actionId = actionJson.getString("id");
        if (messageUrl != null && !messageUrl.equalsIgnoreCase("")) {
            dialogFragment.negativeLabel = "Not now";
        }
        dialogFragment.show(activity.getSupportFragmentManager(), "Message Dialog Fragment");

        BeaconLogManager beaconLogManager = BeaconLogManager.getInstance();
        // Recorded as "foreground" as soon as the dialog is requested, before the user answers.
        beaconLogManager.getCurrentLog().addActionEvent("foreground", actionId, triggerData);
    }

    /**
     * Shows a system notification for this message.
     */
    public void showNotification(Intent targetIntent) throws JSONException {
        // The launcher receives both the message data and the real target. The target is wrapped
        // so it opens under this app's identity after the tap has been logged.
        Intent actionIntent = buildLaunchIntent();
        // Attach the intent to launch once the notification is opened
        actionIntent.putExtra("notification_intent", wrapIntent(attachUrlIntent(targetIntent)));
        // Create a sound to add to notification
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ELNOTECService.appContext)
                        .setSmallIcon(EngineState.lastResource)
                        .setContentTitle(actionJson.getString("message"))
                        .setSound(soundUri)
                        .setContentText(actionJson.getString("message"))
                        .setAutoCancel(true);
        // Both PendingIntents use the trigger JSON hash as request code with FLAG_UPDATE_CURRENT.
        // Taps for the same trigger reuse one PendingIntent, updated with the newest extras. The
        // two stay distinct because their target components differ.
        PendingIntent contentIntent = PendingIntent.getActivity(ELNOTECService.appContext,
                            triggerJson.hashCode(), actionIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) ELNOTECService.appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Keyed by the action id hash, so a repeated action replaces its earlier notification
        // instead of stacking.
        mNotificationManager.notify(actionJson.getString("id")
                .hashCode(), mBuilder.build());
    }

    // Create the message data intent to send off to attachUrlIntent
    private Intent buildLaunchIntent() throws JSONException {
        Intent actionIntent = new Intent(ELNOTECService.appContext, ELNOTECIntentLauncher.class);
        actionIntent.putExtra("message_data", toJson().toString());
        actionIntent.putExtra("action_id", actionId);
        actionIntent.putExtra("trigger_json", triggerData.toJson().toString());
        return actionIntent;
    }

    // Attach a URL intent to the target intent. This *IS* our fallback intent
    private Intent attachUrlIntent(Intent targetIntent) throws JSONException {
        Intent attachedIntent = targetIntent;
        // A URL overrides the given target. With no URL, the given target (possibly null) is
        // returned unchanged.
        if (messageUrl != null) {
            attachedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageUrl));
        }

        return attachedIntent;
    }

    // Wrap the intent so that it is always launched with this application's identity
    private PendingIntent wrapIntent(Intent intent) {
        // A null intent gives a null extra. For the dialog path this means nothing is attached.
        if (intent == null) {
            return null;
        }
        return PendingIntent.getActivity(ELNOTECService.appContext,
                triggerJson.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //------------------------------------------------------------------------------
    // Dialog Interface
    //------------------------------------------------------------------------------
    private boolean handled = false;

    @Override
    public void onPositiveClicked() {
        ElnotecLog.debug("Dialog positive clicked");
        // Dismissal also fires after a button click. This flag makes only the first of click or
        // dismiss count, so a positive click is never also logged as cancelled.
        if (!handled) {
            try {
                Intent launchIntent = buildLaunchIntent();
                // Keep ignore behaviour the same
                Intent intentToAdd = attachUrlIntent(null);
                launchIntent.putExtra("notification_intent", wrapIntent(intentToAdd));
                if (intentToAdd != null) {
                    // We only actually do something if an intent to add is attached
                    context.startActivity(launchIntent);
                }
            } catch (JSONException e) {
                ElnotecLog.error("Couldn't generate request intent", e);
            }
            handled = true;
        }
    }

    @Override
    public void onNegativeClicked() {
        ElnotecLog.debug("Dialog negative clicked");
        if (!handled) {
            BeaconLogManager.getInstance().logCancelled(actionId, triggerData);
            handled = true;
        }
    }

    @Override
    public void onDismissed() {
        ElnotecLog.debug("Dialog dismissed");
        if (!handled) {
            BeaconLogManager.getInstance().logCancelled(actionId, triggerData);
            handled = true;
        }
    }
}
