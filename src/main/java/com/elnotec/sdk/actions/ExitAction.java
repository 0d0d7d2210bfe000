/*
 * Fires when a listed beacon or geofence is left. For beacons it also requires that none of its
 * beacons' regions is still occupied and that at least one was visited before.
 */
package com.elnotec.sdk.actions;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.system.clapis.MonitoredRegion;
import com.elnotec.system.logging.ElnotecLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExitAction extends Action {

	public ExitAction(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
	}
	
	public final boolean matchesBeacon(Beacon beacon) {
		ElnotecLog.debug("Exit Action " + this.message);
		if (!super.canFire()) {
			return false;
		}
		
		boolean matchesBeacon = false;
		boolean currentlyInRegion = false;
		boolean currentlyInApplicableRegion = false;
		
		// Every listed id is checked, including the exited beacon itself, so the beacon that
		// triggered the exit counts toward both region conditions.
		for(final Iterator iter = this.beacons.iterator(); iter.hasNext();) {            
            final String id = (String) iter.next();
            if (id.equals(beacon.id)) {
            	ElnotecLog.debug("   matches beacon " + id);
            	matchesBeacon = true;
            }
            Beacon otherBeacon = BeaconRegistry.getInstance().findById(id);
        	if (RegionManager.getInstance().isInside(otherBeacon.ibeacon.getRegionId())) {
        		ElnotecLog.debug("   inside region " + otherBeacon.ibeacon.getRegionId() + " that matches exit action " + this.message);
        		currentlyInRegion = true;
        		// Stops at the first occupied region; the result is then false whatever the rest
        		// of the loop would have found.
        		break;
        	}
        	else {
        		// a region counts as visited when its monitored state records having been inside
        		RegionManager regionManager = RegionManager.getInstance();
        		String regionId = otherBeacon.ibeacon.getRegionId();
        		MonitoredRegion region = (MonitoredRegion) regionManager.regions.get(regionId);
        		if (region == null ? false : region.seen) {
        			ElnotecLog.debug("   have been inside region " + otherBeacon.ibeacon.getRegionId() + " that matches exit action " + this.message);
        			currentlyInApplicableRegion = true;
        		}
        	}
		}
		
		ElnotecLog.debug("   beacon match: " + matchesBeacon + " outside all regions: " + !currentlyInRegion + " have been inside matching: " + currentlyInApplicableRegion);
		
		// Example: with beacons [A, B], A exited, neither region occupied and A's region marked
		// seen, all three conditions hold and it fires. If B's region were still occupied it would
		// not.
		if (matchesBeacon && !currentlyInRegion && currentlyInApplicableRegion) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Same membership test as EntryAction, without the occupied-region checks used for beacons.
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
