/*
 * Holds one server-defined action parsed from JSON. It keeps the action's message, its webhook or
 * link URL and its display styling, plus the beacon, geofence and tag ids it applies to. It also
 * keeps the time windows it is valid in and a repeat interval in minutes. The constructor restores
 * a mute deadline stored in default SharedPreferences under the action id, then fills the rest
 * through update. Subclasses call canFire before matching a trigger, and ActionManager calls mute
 * after firing, which moves the deadline forward and stores it again so it outlives the process.
 */
package com.elnotec.sdk.actions;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.ElnotecLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	protected String message;
	/**
	 * Beacon ids as strings, filled from the "beacons" array; subclasses compare them with
	 * Beacon.id.
	 */
	protected List beacons;
	protected List tags;
	protected List geofences;
	/**
	 * ValidTime windows; every one of them must contain the current time for canFire to pass, and
	 * an empty list places no time limit.
	 */
	protected List validTimes;
	/**
	 * Minutes to stay muted after firing, read with optInt so a missing key gives 0, which leaves
	 * the action able to fire again at once.
	 */
	protected int frequency;
	/**
	 * Epoch milliseconds before which canFire returns false.
	 */
	protected long mutedUntil;
	public String actionId;
	/**
	 * Set by ActionManager.update to find actions absent from the latest server list.
	 */
	public boolean stale;
	String url;
	String action;
	String event;
	private String textColor;
	private String backgroundColor;
	private String heroImageUrl;
	private String adIconImageUrl;
	
	public Action(JSONObject jsonObj) throws JSONException {
		this.beacons = new ArrayList();
		this.tags = new ArrayList();
		this.geofences = new ArrayList();
		this.validTimes = new ArrayList();
		this.actionId = jsonObj.optString("id");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
		// Defaulting to the current time means an action never muted starts unmuted, because
		// canFire refuses only a deadline strictly in the future.
		this.mutedUntil = prefs.getLong(this.actionId, System.currentTimeMillis());
		update(jsonObj);
	}
	
	/**
	 * optString gives "" for missing keys, so these string fields are never null after this runs.
	 */
	public final void update(JSONObject jsonObj) throws JSONException {
		this.url = jsonObj.optString("url");
		this.action = jsonObj.optString("action");
		this.event = jsonObj.optString("event");
		this.textColor = jsonObj.optString("text_color");
		this.backgroundColor = jsonObj.optString("background_color");
		this.heroImageUrl = jsonObj.optString("hero_image_url");
		this.adIconImageUrl = jsonObj.optString("ad_icon_image_url");
		this.frequency = jsonObj.optInt("frequency");
		this.message = jsonObj.optString("message");

		// Each array is optional and a missing one leaves its list as it is; a wrong element type
		// makes getString or getJSONObject throw JSONException out of update.
		JSONArray beaconsArray = jsonObj.optJSONArray("beacons");
		if (beaconsArray != null) {
			for (int b = 0; b < beaconsArray.length(); b++)
				this.beacons.add(beaconsArray.getString(b));
		}
		
		JSONArray geofenceArray = jsonObj.optJSONArray("geofences");
		if (geofenceArray != null) {
			for (int g = 0; g < geofenceArray.length(); g++) {
				this.geofences.add(geofenceArray.getString(g));
			}
		}
		
		JSONArray tagsArray = jsonObj.optJSONArray("tags");
		if (tagsArray != null) {
			for (int t = 0; t < tagsArray.length(); t++) {
				this.tags.add(tagsArray.getString(t));
			}
		}
		
		JSONArray validArray = jsonObj.optJSONArray("valid_times");
		if (validArray != null) {
			for (int v = 0; v < validArray.length(); v++) {
				// A window whose date fails to parse throws JSONException, which skips the rest of
				// this update.
				this.validTimes.add(new ValidTime(validArray.getJSONObject(v)));
			}
		}

	}
	
	public final boolean canFire() {
		
		for (Iterator iter = this.validTimes.iterator(); iter.hasNext();) {            
            ValidTime time = (ValidTime) iter.next();
            
            boolean afterStart = true;
            boolean afterEnd = true;
            
            // A null start means no lower bound; the start instant itself counts as not yet
            // started, because dist must be below zero.
            if (time.start != null) {
            	long past = time.start;
            	long dist = past - System.currentTimeMillis();
            	
            	if (dist < 0) {
	            	afterStart = true;
            	}
            	else {
            		afterStart = false;
            	}
            }
            
            // Likewise the end must be strictly in the future, so at the exact end millisecond the
            // window is closed.
            if (time.end != null) {
            	long end = time.end;
            	long dist = end - System.currentTimeMillis();
            	
            	if (dist > 0) {
	            	afterEnd = true;
            	}
            	else {
            		afterEnd = false;
            	}
            }
            
            if (!(afterEnd && afterStart)) {
            	ElnotecLog.debug("   not a valid time");
            	return false;
            }
    	}
		
		ElnotecLog.debug("   current time is valid");
		long now = System.currentTimeMillis();
		// Example: a deadline 90 s ahead gives distS 90.0, logged as 1.5 minutes, and the action
		// is refused.
		long dist = this.mutedUntil - now;
		double distS = dist / 1000.0;
		
		if (distS > 0) {
			ElnotecLog.debug("   muted due to frequency, unmuted in " + (distS/60) + " minutes");
			return false;
		}
		else {
			ElnotecLog.debug("   trigger not muted");
		}
		
		return true;
		
	}
	
	public void mute() {
    	int minutesDelayed = frequency;
    	// The 60L makes the product a long; frequency 15 gives 15 * 60 * 1000 = 900000 ms.
    	long delayed = minutesDelayed * 60L * 1000;
    	
    	this.mutedUntil = System.currentTimeMillis() + delayed;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
    	// commit writes synchronously, so the deadline is stored before fire returns and is read
    	// back by the constructor when an action with this id is next built.
    	prefs.edit().putLong(this.actionId, this.mutedUntil).commit();
    }
	
	/**
	 * Used as the "action" part of webhook payloads and broadcasts; the id lists, valid times and
	 * mute deadline are not included.
	 */
	public final JSONObject toJson() throws JSONException {
		
		JSONObject obj = new JSONObject();
		
		obj.putOpt("action", this.action);
		obj.putOpt("event", this.event);
		obj.putOpt("id", this.actionId);
		obj.putOpt("message", this.message);	
		obj.putOpt("frequency", this.frequency);
		obj.putOpt("url", this.url);

		obj.putOpt("ad_icon_image_url", this.adIconImageUrl);
		obj.putOpt("hero_image_url", this.heroImageUrl);
		obj.putOpt("background_color", this.backgroundColor);
		obj.putOpt("text_color", this.textColor);
        
		return obj;
	}
	
	
}
