package com.elnotec.sdk.location;

/**
 * Stops the fine updates of the LocationManager.
 * 
 *
 */
final class LocationStopTask implements Runnable {
	final LocationManager manager;
	
	LocationStopTask(LocationManager manager) {
		this.manager = manager;
	}

    /**
     * Posted 30 s after a fine burst starts. Does nothing if the burst has already ended.
     */
    public final void run() {
    	this.manager.stopFineUpdates();
    }
}
