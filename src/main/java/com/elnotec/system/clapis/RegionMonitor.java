/*
 * Keeps one shared RegionMonitor that stores monitored regions by identifier and relays region
 * events to its RegionMonitoringListener list. Adding a region also registers it with its source:
 * geofences go to LocationManager, and beacon regions add their uuid to BleManager's beaconUuids.
 * Scan results arrive through onBeaconsUpdated, and geofence broadcasts arrive through
 * onGeofenceEntered and onGeofenceExited. Each of these paths finds regions in regionsById before
 * notifying listeners. The constructor sets this instance as BleManager's listener, so getInstance
 * must run before BleManager has this monitor to call.
 */
package com.elnotec.system.clapis;

import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.beacon.IBeaconRegion;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.ble.BleScanResult;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.ElnotecLog;
import com.elnotec.system.regionmonitoring.RegionMonitoringListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class RegionMonitor implements GeofenceListener, MonitorCallback {


    /**
     * Keyed by MonitoredRegion.identifier, so a later region with the same identifier replaces the
     * earlier one.
     */
    public HashMap<String, MonitoredRegion> regionsById;
    public List<RegionMonitoringListener> listeners;

    private static RegionMonitor instance = null;


    /**
     * Each beacon region matched by at least one scan result triggers onBeaconRegionEntered on
     * every listener, on every update. Regions with no match produce nothing here, and no region's
     * entry state is changed.
     */
    @Override
    public void onBeaconsUpdated(Collection<BleScanResult> results) {

        ElnotecLog.verbose("Received monitoring updates for beacons");

        for (MonitoredRegion mr : regionsById.values()) {
            if (!(mr instanceof BeaconRegionState)) {
                continue;
            }

            BeaconRegionState beaconRegion = (BeaconRegionState) mr;

            boolean beaconSeen = false;
            for (BleScanResult beaconResult : results) {
                if (matchesBeacon(beaconResult, beaconRegion)) {
                    beaconSeen = true;
                    break;
                }
            }

            if (beaconSeen) {
                for (RegionMonitoringListener l : this.listeners) {
                    l.onBeaconRegionEntered(beaconRegion.identifier);
                }
            }
        }
    }



    protected RegionMonitor() {

        this.regionsById = new HashMap<>();
        this.listeners = new ArrayList<>();
        BleManager.getInstance().listener = this;
        BleManager.getInstance().beaconRanger = BeaconRanger.getInstance();

    }

    public static RegionMonitor getInstance() {
        if (instance == null) {
            instance = new RegionMonitor();
        }
        return instance;
    }


    /**
     * Returns the stored instance without creating one, so it is null until getInstance has been
     * called.
     */
    public static MonitorCallback getMonitor() {
        return instance;

    }

    public static void start() throws BleNotAvailableException {

        BleManager.getInstance().start();

    }

    public static void stop() throws BleNotAvailableException {
        BleManager.getInstance().stop();
    }


    /**
     * Goes through getInstance, so it creates the shared instance if none exists yet.
     */
    public static void addRegions(List<MonitoredRegion> regions) {
        for (MonitoredRegion region : regions) {
            RegionMonitor.getInstance().addRegion(region);
        }
    }

    // A region matches unless one of its type-specific identifiers differs from the scan result
    private boolean matchesBeacon(BleScanResult rb, BeaconRegionState sb) {
        boolean matches = true;
        if (sb instanceof BeaconRegion) {

            if (!rb.uuid.equals(sb.uuid)) {
                matches = false;
            }

        }
        // For example, an IBeaconRegion with major 1 and minor 2 does not match a result with the
        // same uuid, major 1 and minor 3.
        if (matches && sb instanceof IBeaconRegion) {
            if (    !rb.uuid.equals(sb.uuid)
                    || rb.major != sb.major.intValue()
                    || rb.minor != sb.minor.intValue()
                    ) {

                matches = false;
            }
        }
        return matches;
    }

    /**
     * Always returns true. A region that is neither a GeofenceRegion nor a BeaconRegionState is
     * stored but handed to neither LocationManager nor BleManager.
     */
    public final boolean addRegion(MonitoredRegion region) {
        this.regionsById.put(region.identifier, region);
        if (region instanceof GeofenceRegion) {
            LocationManager.getInstance().addGeofence(GeofenceRegion.class.cast(region));
        } else if (region instanceof BeaconRegionState) {
            BleManager.getInstance().beaconUuids.add(BeaconRegionState.class.cast(region).uuid);
        }
        return true;
    }


    @Override
    public final void onGeofenceEntered(String regionID) {

        // An unknown id yields null here, and then no listener is called.
        GeofenceRegion geofenceRegion = (GeofenceRegion) this.regionsById.get(regionID);

        if (geofenceRegion != null) {
            for (RegionMonitoringListener l : this.listeners) {
                l.onGeoRegionEntered(geofenceRegion.identifier);
            }
        }
    }

    @Override
    public final void onGeofenceExited(String regionID) {
        GeofenceRegion geofenceRegion = (GeofenceRegion) this.regionsById.get(regionID);

        if (geofenceRegion != null) {
            for (RegionMonitoringListener l : this.listeners) {
                l.onGeoRegionExited(geofenceRegion.identifier);
            }
        }
    }



}
