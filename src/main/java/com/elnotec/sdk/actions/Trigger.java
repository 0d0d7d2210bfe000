/*
 * Pairs a trigger id with a type string. The JSON constructor throws when either key is missing,
 * and toJson omits a field that is null.
 */
package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

public final class Trigger {
	public String triggerId;
	public String triggerType;
	
	public Trigger(String triggerId, String triggerType) {
		this.triggerId = triggerId;
		this.triggerType = triggerType;
	}
	
	public Trigger(JSONObject jsonObj) throws JSONException {
		this.triggerId = jsonObj.getString("trigger_id");
		this.triggerType = jsonObj.getString("trigger_type");
	}
	
	public final JSONObject toJson() throws JSONException {
		
		JSONObject obj = new JSONObject();
		
		obj.putOpt("trigger_type", this.triggerType);
		obj.putOpt("trigger_id", this.triggerId);
        
		return obj;
	}
}
