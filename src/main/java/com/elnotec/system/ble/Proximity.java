package com.elnotec.system.ble;

/**
 * Closest first: a lower ordinal is closer. UNKNOWN is last, so it never counts as close.
 */
public enum Proximity {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
