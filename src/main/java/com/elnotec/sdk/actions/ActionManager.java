/*
 * Keeps the live set of proximity, entry and exit actions, synced from a server JSON array, and
 * fires them when beacon or geofence events arrive. Each event method walks the list for its kind
 * of event, asks each action whether it matches and calls fire. fire can post a webhook, build a
 * link URL, deliver the message as a notification or local broadcast, log the firing and mute the
 * action. Broadcast messages wait in pendingMessages until the receiver claims them with
 * takeMessage, using the UUID carried in the parcel. One shared instance is created by getInstance
 * on first use.
 */
package com.elnotec.sdk.actions;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.api.RegistrationManager;
import com.elnotec.sdk.api.RoxApiClient;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.messages.ActionMessage;
import com.elnotec.sdk.messages.MessageParcel;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.ElnotecLog;
import com.elnotec.system.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionManager {

	/**
	 * UUID to ActionMessage for broadcasts not yet claimed; entries leave only through
	 * takeMessage.
	 */
	private Map pendingMessages;
	private List proximityActions;
	private List entryActions;
	private List exitActions;
	private static ActionManager instance;

	static {
		instance = null;
	}

	protected ActionManager() {
		this.pendingMessages = new HashMap();
		this.proximityActions = new ArrayList();
		this.entryActions = new ArrayList();
		this.exitActions = new ArrayList();
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static ActionManager getInstance() {
		if (instance == null) instance = new ActionManager();
		return instance;
	}

	/**
	 * Reconciles with the server list in three passes. First every known action is marked stale.
	 * Then existing actions are updated by id, which clears stale, and new ones are created by
	 * event type. Finally whatever is still stale is dropped. New actions start with stale false,
	 * the boolean default, so they survive the last pass. Example: holding {a, b} and receiving
	 * {b, c}, b is updated, c is created and a is removed.
	 */
	public final void update(JSONArray jsonActions) {
		Iterator allActionsIter = this.allActions().iterator();
		while (allActionsIter.hasNext()) {
			Action action = (Action) allActionsIter.next();
			action.stale = true;
		}
		
		for (int i = 0; i < jsonActions.length(); i++) {
			try {
				JSONObject jsonObj = jsonActions.getJSONObject(i);
				// An entry without an id throws here and is skipped by the outer catch.
				String aid = jsonObj.getString("id");
				Action existingAction = null;

				// Searches a combined list, so an id is matched across all three kinds of action.
				for (final Iterator iter = this.allActions()
						.iterator(); iter.hasNext();) {
					final Action action = (Action) iter.next();
					if (action.actionId.equals(aid)) {
						existingAction = action;
						break;
					}
				}

				if (existingAction != null) {
					existingAction.update(jsonObj);
					existingAction.stale = false;
				} else {
					JSONObject json = jsonActions.getJSONObject(i);
					Action action = null;
					try {
						String event = json.getString("event");
						
						// An event outside these five values leaves action null, and the
						// instanceof checks below then add nothing.
						if (event.equalsIgnoreCase("far") || event.equalsIgnoreCase("near") || event.equalsIgnoreCase("immediate")) {
							action = new ProximityAction(json);
						}
						else if (event.equalsIgnoreCase("entry")) {
							action = new EntryAction(json);
						}
						else if (event.equalsIgnoreCase("exit")) {
							action = new ExitAction(json);
						}
					} catch (JSONException e) {
						ElnotecLog.error("Couldn't create action from JSON", e);
					}

					if (action instanceof ProximityAction) {
						proximityActions.add((ProximityAction) action);
					}
					else if (action instanceof EntryAction) {
						entryActions.add((EntryAction) action);
					}
					else if (action instanceof ExitAction) {
						exitActions.add((ExitAction) action);
					}

				}
			} catch (JSONException e2) {
				ElnotecLog.error("Couldn't get actions array json", e2);
			}
		}
		
		// allActions returns a new list, so removing from the stored lists inside this loop does
		// not disturb the iterator.
		Iterator actionIter = this.allActions().iterator();
		while (actionIter.hasNext()) {
			Action action = (Action) actionIter.next();
			if (action.stale) {
				if (action instanceof ProximityAction) {
					proximityActions.remove(action);
				}
				else if (action instanceof EntryAction) {
					entryActions.remove(action);
				}
				else if (action instanceof ExitAction) {
					exitActions.remove(action);
				}
			}
		}
	}
	
	/**
	 * Builds a new list on each call, proximity first, then entry, then exit; changing it does not
	 * affect the stored lists.
	 */
	private List allActions() {
		List allActions = new ArrayList();
		allActions.addAll(proximityActions);
		allActions.addAll(entryActions);
		allActions.addAll(exitActions);
		return allActions;
	}
	
	/**
	 * Every matching entry action fires, not only the first.
	 */
	public final void onBeaconEntered(Beacon beacon) {
		Iterator entryActionIter = this.entryActions.iterator();
		while (entryActionIter.hasNext()) {
			EntryAction action = (EntryAction) entryActionIter.next();
			
			if (action.matchesBeacon(beacon)) {
				this.fire(action, beacon);
			}
		}
	}
	
	public final void onGeofenceEntered(GeofenceRegion region) {
		Iterator entryActionIter = this.entryActions.iterator();
		while (entryActionIter.hasNext()) {
			EntryAction action = (EntryAction) entryActionIter.next();
			
			if (action.matchesGeofence(region)) {
				this.fire(action, region);
			}
		}
	}
	
	public final void onBeaconExited(Beacon beacon) {
		Iterator exitActionIter = this.exitActions.iterator();
		while (exitActionIter.hasNext()) {
			ExitAction action = (ExitAction) exitActionIter.next();
			
			if (action.matchesBeacon(beacon)) {
				this.fire(action, beacon);
			}
		}
	}
	
	public final void onGeofenceExited(GeofenceRegion region) {
		Iterator exitActionIter = this.exitActions.iterator();
		while (exitActionIter.hasNext()) {
			ExitAction action = (ExitAction) exitActionIter.next();
			
			if (action.matchesGeofence(region)) {
				this.fire(action, region);
			}
		}
	}
	
	public final void onProximityChanged(Beacon beacon) {
		Iterator proximityActionIter = this.proximityActions.iterator();
		while (proximityActionIter.hasNext()) {
			ProximityAction action = (ProximityAction) proximityActionIter.next();
			
			if (action.matchesProximity(beacon)) {
				this.fire(action, beacon);
			}
		}
	}
	
	/**
	 * Checks only whether any proximity action lists this beacon id, ignoring time windows, mute
	 * state and the configured distance.
	 */
	public final boolean isInProximity(Beacon beacon) {
		Iterator actionIter = this.proximityActions.iterator();
		while (actionIter.hasNext()) {
			ProximityAction action = (ProximityAction) actionIter.next();
			
			if (action.hasBeacon(beacon)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Runs in a fixed order: the webhook is handed to RoxApiClient with a WebhookResponseHandler,
	 * the URL and message are handled next, and the firing is logged and the action muted last,
	 * even when a step above only logged an error.
	 */
	private void fire(Action action, TriggerSource trigger) {
		// A webhook action still goes on to the URL and message steps below.
		if (action.action.equalsIgnoreCase("webhook")) {
			try {
				URL url = new URL(action.url);

				JSONObject json = new JSONObject();
				json.putOpt("trigger", trigger.getTrigger().toJson());
				json.putOpt("action", action.toJson());
				json.putOpt("ts", TimeUtils.currentTimestamp());

				// The payload carries trigger, action, timestamp and the current location wrapped
				// in a new RoxLocation.
				RoxLocation roxLocation = new RoxLocation(LocationManager.getInstance().getRoxLocation());
        	    json.putOpt("location", roxLocation.toJson());

				RoxApiClient.getInstance().postWebhook(url, json, 3,
						new WebhookResponseHandler(this, action, trigger));

			} catch (MalformedURLException e) {
				ElnotecLog.error(
						"Couldn't post webhook, " + action.url + " is malformed",
						e);
			} catch (JSONException e) {
				ElnotecLog.error(
						"Couldn't post webhook, error converting to json", e);
			} catch (UnsupportedEncodingException e) {
				ElnotecLog.error(
						"Couldn't post webhook, unsupported encoding", e);
			}
		}

		// Builds action.url?action_id=..., then lat/lon if a location is known, then device_alias,
		// name, tags, trigger_id, event and ts. Each value goes through Uri.encode; the Base64 ones
		// are encoded without line breaks.
		String url = null;
		if (action.url != null && !action.url.equals("")) {

			String tagsString = null;
			String name = null;
			String id = null;

			// The trigger is cast to a concrete class chosen by its type string, so a geofence
			// trigger must be a GeofenceRegion and a beacon trigger a Beacon.
			if (trigger.getTrigger().triggerType.equalsIgnoreCase("geofence")) {
				GeofenceRegion g = (GeofenceRegion) trigger;
				tagsString = g.tags.toString();
				name = g.name;
				id = g.identifier;
			}

			else if (trigger.getTrigger().triggerType.equalsIgnoreCase("beacon")) {
				Beacon b = (Beacon) trigger;
				tagsString = b.tags.toString();
				name = b.name;
				id = b.id;
			}

			String alias = null;
			if (RegistrationManager.getInstance().alias != null) {
				alias = Base64.encodeToString(
						RegistrationManager.getInstance().alias.getBytes(),
						Base64.NO_WRAP);
			}

			String tags = Base64.encodeToString(tagsString.getBytes(),
					Base64.NO_WRAP);

			String tname = Base64.encodeToString(name.getBytes(),
					Base64.NO_WRAP);

			StringBuffer sb = new StringBuffer();
			sb.append(action.url + "?action_id=" + action.actionId);

			if (LocationManager.getInstance().getRoxLocation() != null) {
				RoxLocation loc = LocationManager.getInstance()
						.getRoxLocation();

				// Coordinates become decimal text before Base64; for example, latitude 52.5
				// becomes the string 52.5.
				String latS = loc.getLatitude() + "";
				String lonS = loc.getLongitude() + "";

				String lat = Base64.encodeToString(latS.getBytes(),
						Base64.NO_WRAP);
				String lon = Base64
						.encodeToString(lonS.getBytes(), Base64.NO_WRAP);

				sb.append("&lat=" + Uri.encode(lat));
				sb.append("&lon=" + Uri.encode(lon));
			}

			sb.append("&device_alias=" + Uri.encode(alias));
			sb.append("&name=" + Uri.encode(tname));
			sb.append("&tags=" + Uri.encode(tags));
			sb.append("&trigger_id=" + Uri.encode(id));
			sb.append("&event=" + Uri.encode(action.event));
			sb.append("&ts=" + Uri.encode(TimeUtils.currentTimestamp() + ""));

			url = sb.toString();
		}

		if (action.message != null && !action.message.equals("")) {
			// After an OS restart the message is shown as a notification at once, aimed at the
			// last recorded activity when one is known; otherwise the Intent carries no class
			// name.
			if (ELNOTECService.restartedByOs) {
				ActionMessage message;

				try {
					message = new ActionMessage(action, trigger, url);

					String pkg = ELNOTECService.appContext.getPackageName();
					ElnotecLog.debug("Launching with default class name: "
							+ pkg + "/" + EngineState.lastActivityName);

					Intent intent = new Intent();
					if (EngineState.lastActivityName != null) {
						intent.setClassName(
								ELNOTECService.appContext.getPackageName(),
								EngineState.lastActivityName);
					}
					message.showNotification(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Only a UUID key travels in the broadcast, which is why the message is stored
				// first; the receiver must pass that key to takeMessage to get it.
				Intent i = new Intent("com.elnotec.sdk.message_fired");

				try {
					UUID key = UUID.randomUUID();
					ActionMessage message = new ActionMessage(action, trigger,
							url);

					this.pendingMessages.put(key, message);
					MessageParcel parcel = new MessageParcel(key);

					i.putExtra("message_parcel", parcel);
					LocalBroadcastManager.getInstance(
							ELNOTECService.appContext).sendBroadcast(i);
				} catch (JSONException e2) {
					ElnotecLog.error("Couldn't deliver message broadcast", e2);
				}
			}
		}

		// The firing is recorded in the current beacon log whatever happened to the webhook or
		// message.
		BeaconLogManager logManager = BeaconLogManager.getInstance();
		String actionId = action.actionId;
		Trigger actionTrigger = trigger.getTrigger();
		logManager.getCurrentLog().addActionEvent("fired", actionId, actionTrigger);
		
		// Moves mutedUntil forward by frequency minutes and stores it, so canFire blocks repeats
		// until then.
		action.mute();
	}

	/**
	 * Returns null for an unknown key; each key can be claimed once, since it is removed here.
	 */
	public final ActionMessage takeMessage(UUID key) {
		final ActionMessage message = (ActionMessage) this.pendingMessages
				.get(key);

		this.pendingMessages.remove(key);
		return message;
	}

	/**
	 * Called from WebhookResponseHandler after a successful post. It sends the action JSON and the
	 * trigger source's JSON under a "com.elnotec.broadcast" wrapper, as a string extra. If
	 * building the JSON fails, only a warning is logged and nothing is sent.
	 */
	static void broadcastWebhookPosted(Action action, TriggerSource trigger) {
		Intent intent = new Intent("com.elnotec.sdk.webhook_posted");
		try {
			JSONObject wrapper = new JSONObject();
			wrapper.put("action", action.toJson());
			wrapper.put("trigger", trigger.toJson());
			
			JSONObject broadcast = new JSONObject();
			broadcast.put("com.elnotec.broadcast", wrapper);
			
			intent.putExtra("broadcast_json", broadcast.toString());
			LocalBroadcastManager.getInstance(ELNOTECService.appContext).sendBroadcast(intent);
		} catch (JSONException e) {
			ElnotecLog.warning("Couldn't create webhookPosted json to be broadcast");
		}
	}
}
