/*
 * Records one action event by copying the trigger's id and type when it is built, and serializes
 * them with the inherited event type and timestamp.
 */
package com.elnotec.sdk.logging;

import com.elnotec.sdk.actions.Trigger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log entry subclass specifically for action events.
 */
public final class ActionLogEntry extends LogEntry {
    private String triggerId;
    private String triggerType;
    private String actionId;

    /**
     * The trigger must be non-null, because its fields are read here.
     */
    public ActionLogEntry(String eventType, String actionId, Trigger trigger) {
        super(eventType);
        this.actionId = actionId;
        this.triggerType = trigger.triggerType;
        this.triggerId = trigger.triggerId;
    }

    /**
     * putOpt skips null values, so a missing id or type leaves its key out instead of writing
     * null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("trigger_id", triggerId);
        json.putOpt("trigger_type", triggerType);
        json.putOpt("action_id", actionId);
        json.putOpt("type", type);
        json.putOpt("ts", timestamp);
        return json;
    }
}
