package com.elnotec.sdk.state;

/**
 * Server feature flags, each a bit of config_payload "f".
 */
public enum Feature {
    NONE(0),
    NEARBY_BEACONS(1),
    NEARBY_TIMER(2),
    NEARBY_LOCATION(4),
    DWELL_ACTIONS(8);

    public final int mask;

    Feature(int mask) {
        this.mask = mask;
    }
}
