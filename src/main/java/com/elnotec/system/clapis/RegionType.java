/*
 * Kind of a region: none, a beacon region or a geofence.
 */
package com.elnotec.system.clapis;

public enum RegionType {
    NONE,
    BEACON,
    GEO
}
