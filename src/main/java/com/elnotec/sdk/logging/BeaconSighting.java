package com.elnotec.sdk.logging;

import com.elnotec.sdk.beacons.IBeaconData;
import com.elnotec.system.ble.Proximity;
import com.elnotec.system.utils.TimeUtils;

/**
 * Class encapsulating the actual beacon sightings.
 *
 */
public final class BeaconSighting {

    /** Proximity band */
    public Proximity proximity;

    /** Number times beacon seen */
    public int count;

    /** First encountered */
    double firstSeen;

    /** Last seen */
    public double lastSeen;

    /** Type of beacon family */
    int type = 4;

    /**
     * Constructor for the beacon sighting.
     * @param data The corresponding beacon data.
     */
    public BeaconSighting(IBeaconData data) {
        // A new sighting counts its first observation: count is 1, and firstSeen and lastSeen are
        // both read from the clock now.
        this.proximity = data.getProximity();
        this.count = 1;
        this.firstSeen = TimeUtils.currentTime();
        this.lastSeen = TimeUtils.currentTime();
    }
}
