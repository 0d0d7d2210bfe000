package com.elnotec.sdk.beacons;

/**
 * An iBeacon's uuid, major and minor as one key.
 */
public interface BeaconIdentity {
    String getKey();
}
