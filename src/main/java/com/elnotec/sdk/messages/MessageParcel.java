package com.elnotec.sdk.messages;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.ElnotecLog;
import com.elnotec.system.utils.TopActivityChecker;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the parceling, unparceling and showing of messages.
 */
public class MessageParcel implements Parcelable {
    /**
     * Reference to the message's UUID.
     */
    private UUID actionId = null;

    /**
     * Nothing here holds file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id string is written. The message itself stays with ActionManager and is looked
        // up again by this id.
        ElnotecLog.debug("Writing Action Parcel");
        dest.writeString(actionId.toString());
    }

    /**
     * Simple constructor
     * @param id the action id.
     */
    public MessageParcel(UUID id) {
        actionId = id;
    }

    /**
     * Creates message parcel from Parcel
     * @param in The incoming parcel
     */
    private MessageParcel(Parcel in) {
        // Reads the single string written in writeToParcel; the two must stay in the same order.
        actionId = UUID.fromString(in.readString());
    }

    /**
     * Package-level entry point used by {@link MessageParcelCreator}.
     */
    MessageParcel(Parcel in, byte unused) {
        // Lets MessageParcelCreator reach the private parcel constructor; the byte only gives this
        // overload a different signature.
        this(in);
    }

    /**
     * Creator class
     */
    public static final Parcelable.Creator CREATOR = new MessageParcelCreator();

    /**
     * Reads from the parcel and logs as a delivered action
     * @return Returns the original json object
     * @throws JSONException
     */
    public JSONObject read() throws JSONException {
        // Logs the message as "delivered" before handing back its JSON.
        ActionMessage message = ActionManager.getInstance().takeMessage(actionId);
        // Write to logs
        Trigger triggerData = message.triggerData;
        String actionId = message.actionId;
        BeaconLogManager.getInstance().getCurrentLog().addActionEvent("delivered", actionId, triggerData);
        // Return original json object
        return message.toJson();
    }

    /**
     * Shows the notification.
     * @param context The context to show the notification in
     * @throws JSONException Thrown if there's an error JSON parsing.
     */
    public boolean show(FragmentActivity context) throws JSONException {
        // The context is stored first so that a later positive click in the dialog can start the
        // launch intent.
        ActionMessage message = ActionManager.getInstance().takeMessage(actionId);
        message.context = context;

        // In the foreground the dialog goes to the most recent activity, falling back to the
        // caller. In the background a notification is shown instead, and it reopens the caller's
        // activity class.
        if (TopActivityChecker.isElnotecAppForeground()) {
            if (EngineState.activity != null) {
                // User's most recently seen context is here, don't skip a beat
                message.show(EngineState.activity);
            } else {
                message.show(context);
            }
        } else {
            // Show notification
            Intent targetIntent = new Intent(context, context.getClass());
            message.showNotification(targetIntent);
        }
        // Always true once no exception has been thrown.
        return true;
    }
}
