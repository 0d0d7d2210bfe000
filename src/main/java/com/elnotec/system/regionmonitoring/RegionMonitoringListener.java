package com.elnotec.system.regionmonitoring;

/**
 * What RegionMonitor tells its listeners: a beacon region seen, a geofence entered or exited.
 */
public interface RegionMonitoringListener {
    void onBeaconRegionEntered(String identifier);
    void onGeoRegionEntered(String identifier);
    void onGeoRegionExited(String identifier);
}
