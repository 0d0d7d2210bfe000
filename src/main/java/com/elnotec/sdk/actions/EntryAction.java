/*
 * Fires when a listed beacon or geofence is entered, unless a region of one of its other listed
 * beacons is already occupied.
 */
package com.elnotec.sdk.actions;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.system.logging.ElnotecLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryAction extends Action {

	public EntryAction(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
	}
	
	/**
	 * Walks all listed ids: the entered beacon sets matches, while any other listed beacon whose
	 * region is currently occupied returns false at once. Example: with beacons [A, B], being
	 * inside B's region when A is entered gives false, so moving between one action's beacons does
	 * not fire it again.
	 */
	public final boolean matchesBeacon(Beacon beacon) {
		ElnotecLog.debug("Entry Action " + this.message);
		if (!super.canFire()) {
			return false;
		}
		
		boolean matches = false;
		
		for(final Iterator iter = this.beacons.iterator(); iter.hasNext();) {            
            final String id = (String) iter.next();
            if (id.equals(beacon.id)) {
            	ElnotecLog.debug("   matches beacon " + id);
            	matches = true;
            }
            else {
            	Beacon otherBeacon = BeaconRegistry.getInstance().findById(id);
            	if (RegionManager.getInstance().isInside(otherBeacon.ibeacon.getRegionId())) {
            		ElnotecLog.debug("   already inside region " + otherBeacon.ibeacon.getRegionId() + " that matches entry action " + this.message);
            		return false;
            	}
            }
		}
		
		if (!matches) {
			ElnotecLog.debug("   doesn't match any beacons");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Fires when the region identifier is in the geofences list, after the time and mute check.
	 */
	public final boolean matchesGeofence(GeofenceRegion geofenceRegion) {
		if (!super.canFire()) {
			return false;
		}
		
		if (this.geofences.contains(geofenceRegion.identifier)) {
			ElnotecLog.debug("   matches georegion " + geofenceRegion.identifier + " should fire");
			return true;
		}
		else {
			ElnotecLog.debug("   doesn't match any georegions");
			return false;
		}
	}
	
	@Override
	public final void mute() {
		super.mute();
	}
}
