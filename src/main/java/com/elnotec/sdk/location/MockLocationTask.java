/*
 * Runs every 5 seconds while mocking is on: it nudges the stored mock location's accuracy by one
 * metre, pushes it to the fused provider, then schedules itself again.
 */
package com.elnotec.sdk.location;

import com.google.android.gms.location.LocationServices;
import com.elnotec.system.logging.ElnotecLog;

/**
 * Periodically updates the mock location while mocking is active.
 * 
 *
 */
final class MockLocationTask implements Runnable {
	final LocationManager manager;
	
	MockLocationTask(LocationManager manager) {
		this.manager = manager;
	}
	
    public final void run() {
    	ElnotecLog.debug("Mock location being set.");
    	// The parity of the current millisecond picks the direction, so accuracy wanders around
    	// its start value, e.g. 15 becomes 16 or 14.
    	if(System.currentTimeMillis() % 2 == 0) {
			this.manager.mockLocation.setAccuracy(this.manager.mockLocation.getAccuracy() + 1);
		}
		else {
			this.manager.mockLocation.setAccuracy(this.manager.mockLocation.getAccuracy() - 1);
		}
		
    	LocationServices.FusedLocationApi.setMockLocation(this.manager.apiClient, this.manager.mockLocation);
		
		if(this.manager.mockActive) {
			this.manager.scheduleMockUpdate();
		}
    }
}
