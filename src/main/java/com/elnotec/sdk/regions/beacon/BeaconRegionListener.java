/*
 * Callbacks for beacon region entry and exit, and for every region exited.
 */
package com.elnotec.sdk.regions.beacon;

import com.elnotec.system.clapis.BeaconRegionState;

public interface BeaconRegionListener {
    void onRegionEntered(BeaconRegionState region);
    void onRegionExited(BeaconRegionState region);
    void onAllRegionsExited();
}
