/*
 * Receives geofence entry and exit by the region's identifier string.
 */
package com.elnotec.system.clapis;

public interface GeofenceListener {
    void onGeofenceEntered(String regionId);
    void onGeofenceExited(String regionId);
}
