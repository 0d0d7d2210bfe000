package com.elnotec.sdk.regions.beacon;

import com.elnotec.system.clapis.BeaconRegionState;

/**
 * A region of every beacon with one uuid, named by that uuid.
 */
public final class BeaconRegion extends BeaconRegionState {
    public BeaconRegion(String uuid) {
        super(uuid);
        this.identifier = uuid;
    }
}
