/*
 * Compares a listed beacon's reported proximity against a band named by the action's event: far,
 * near or immediate.
 */
package com.elnotec.sdk.actions;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.system.ble.Proximity;
import com.elnotec.system.logging.ElnotecLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProximityAction extends Action {
	private Proximity proximity;
	
	public ProximityAction(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		// Any other event gives UNKNOWN, which matchesProximity never accepts; a missing "event"
		// key throws JSONException.
		String prox = jsonObj.getString("event");
		
		if (prox.equalsIgnoreCase("far")) {
			this.proximity = Proximity.FAR;
		}
		else if (prox.equalsIgnoreCase("near")) {
			this.proximity = Proximity.NEAR;
		}
		else if (prox.equalsIgnoreCase("immediate")) {
			this.proximity = Proximity.IMMEDIATE;
		}
		else {
			this.proximity = Proximity.UNKNOWN;
		}
	}
	
	/**
	 * Id membership only; ActionManager.isInProximity uses it without time, mute or distance
	 * checks.
	 */
	public final boolean hasBeacon(Beacon beacon) {
		for (Iterator iter = this.beacons.iterator(); iter.hasNext();) {
            final String id = (String) iter.next();
            if (id.equals(beacon.id)) {
                return true;
            }
		}
		
		return false;
	}
	
	public final boolean matchesProximity(Beacon beacon) {
		ElnotecLog.debug("Proximity Action " + this.message);
		if (!super.canFire()) {
			return false;
		}
		
		for(final Iterator iter = this.beacons.iterator(); iter.hasNext();) {            
            final String id = (String) iter.next();
            if (id.equals(beacon.id)) {
            	ElnotecLog.debug("   matches beacon " + id);
	            // Fires when the beacon's current proximity has an ordinal no greater than the
	            // configured one, so the outcome follows the declaration order of the Proximity
	            // constants.
	            if (this.proximity != Proximity.UNKNOWN && this.proximity.ordinal() >= beacon.ibeacon.getProximity().ordinal()) {
	            	ElnotecLog.debug("   proximity value " + this.proximity + " matches current proximity " + beacon.ibeacon.getProximity() + ", should fire");
	            	return true;
	            }
	            ElnotecLog.debug("   proximity value " + this.proximity + " doesn't match current proximity " + beacon.ibeacon.getProximity());
            	// Returns on the first matching id, so a repeated id is never checked again.
            	return false;
            }
		}
		
		ElnotecLog.debug("   doesn't match any beacons");
		return false;
	}
	
}
