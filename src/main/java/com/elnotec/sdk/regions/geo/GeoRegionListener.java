/*
 * Callbacks receiving a GeofenceRegion when it is entered or exited.
 */
package com.elnotec.sdk.regions.geo;

public interface GeoRegionListener {
    void onRegionEntered(GeofenceRegion region);
    void onRegionExited(GeofenceRegion region);
}
