package com.elnotec.sdk.api;

/**
 * Why nearby is called; sent as the nearby "reason". FORCED skips the one-minute throttle.
 */
public enum UpdateMode {
    FORCED,
    BEACONS,
    LOCATION
}
