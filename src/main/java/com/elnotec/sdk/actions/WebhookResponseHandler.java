/*
 * Receives the outcome of a webhook post started by ActionManager.fire and records it against the
 * action and trigger that caused it.
 */
package com.elnotec.sdk.actions;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.system.logging.ElnotecLog;

import org.apache.http.Header;
import org.json.JSONObject;

final class WebhookResponseHandler extends JsonHttpResponseHandler {
	final Action action;
	final TriggerSource trigger;
	final ActionManager manager;

	WebhookResponseHandler(final ActionManager manager,
			final Action action, final TriggerSource trigger) {
		this.manager = manager;
		this.action = action;
		this.trigger = trigger;
	}

	/**
	 * Logs a "posted" event in the current beacon log, then announces it through
	 * broadcastWebhookPosted.
	 */
	@Override
	public final void onSuccess(final int statusCode, final Header[] headers,
			final JSONObject response) {
		ElnotecLog.debug("Webhook posted success!");
		ElnotecLog.debug("Webhook response: " + response.toString());
		
		BeaconLogManager logManager = BeaconLogManager.getInstance();
		String actionId = this.action.actionId;
		Trigger actionTrigger = this.trigger.getTrigger();
		logManager.getCurrentLog().addActionEvent("posted", actionId, actionTrigger);
		
		ActionManager.broadcastWebhookPosted(this.action, this.trigger);
	}

	/**
	 * Builds the log suffixes only from non-null parts, so a failure with no body or no throwable
	 * still logs. It records a "failed" event and sends no broadcast.
	 */
	@Override
	public final void onFailure(final int statusCode, final Header[] headers,
			final Throwable e, final JSONObject response) {
		String responseStr = "";
		String errorStr = "";
		
		if (response != null) {
			responseStr = ": " + response.toString();
		}
		
		if (e != null) {
			errorStr = ": " + e.getLocalizedMessage();
		}
		
		ElnotecLog.warning("Webhook post failure " + statusCode + responseStr);
		ElnotecLog.debug("Webhook post failure throwable:" + errorStr);
		
		BeaconLogManager logManager = BeaconLogManager.getInstance();
		String actionId = this.action.actionId;
		Trigger actionTrigger = this.trigger.getTrigger();
		logManager.getCurrentLog().addActionEvent("failed", actionId, actionTrigger);
	}
}
