package com.elnotec.sdk.regions.beacon;

import com.elnotec.sdk.beacons.BeaconIdentity;
import com.elnotec.sdk.beacons.IBeaconData;
import com.elnotec.system.clapis.BeaconRegionState;

/**
 * The region of one beacon, matched on uuid, major and minor.
 */
public final class IBeaconRegion extends BeaconRegionState implements BeaconIdentity {
    public IBeaconRegion(String uuid, int major, int minor) {
        super(uuid, major, minor);
        this.identifier = getKey();
    }

    @Override
    public final String getKey() {
        return IBeaconData.keyOf(uuid, major, minor);
    }
}
