package com.elnotec.system.clapis;

import com.elnotec.system.ble.BleScanResult;

import java.util.Collection;

/**
 * Receives beacon scan updates from BleManager and geofence transitions from GeofenceReceiver.
 */
public interface MonitorCallback extends GeofenceListener {
    void onBeaconsUpdated(Collection<BleScanResult> results);
}
