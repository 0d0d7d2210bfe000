/*
 * Handles beacon region events from RegionManager. It logs them, passes iBeacon entries and exits
 * to ActionManager as registry Beacons, and starts RegionMonitor on entry. The constructor adds
 * the singleton to RegionManager.beaconListeners, so getInstance has to be called before any event
 * reaches it. The two static start methods hand RegionManager's current beacon or iBeacon regions
 * to RegionMonitor, and only startBeaconMonitoring also starts the BLE scan.
 */
package com.elnotec.sdk.regions.beacon;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.clapis.BeaconRegionState;
import com.elnotec.system.clapis.MonitoredRegion;
import com.elnotec.system.clapis.RegionMonitor;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.ElnotecLog;

import java.util.List;

public final class BeaconRangingListener implements BeaconRegionListener {
    private static BeaconRangingListener instance = null;
    private BeaconRanger rangingController = null;
    protected BeaconRangingListener() {
        RegionManager.getInstance().beaconListeners.add(this);
    }
    public static BeaconRangingListener getInstance() {
        if (instance == null) {
            instance = new BeaconRangingListener();
        }
        return instance;
    }

    public static void startBeaconMonitoring() {
        try {
            RegionMonitor regionMonitor = RegionMonitor.getInstance();
            // getBeaconRegions returns a snapshot, so regions added by later updates are not
            // passed on by this call.
            for (MonitoredRegion r : (List<MonitoredRegion>) RegionManager.getInstance().getBeaconRegions()) {
                regionMonitor.addRegion(r);
            }
            BleManager.getInstance().startScan();
        } catch (BleNotAvailableException e) {
            ElnotecLog.info("Cannot start monitoring for elnotec beacon, bluetooth not available");
        }
    }

    public static void startRangingMonitoring() {
        try {
            RegionMonitor regionMonitor = RegionMonitor.getInstance();
            for (MonitoredRegion r : (List<MonitoredRegion>) RegionManager.getInstance().getIBeaconRegions()) {
                regionMonitor.addRegion(r);
            }
        } catch (BleNotAvailableException e) {
            ElnotecLog.info("Cannot start monitoring for beacon regions, bluetooth not available");
        }
    }

    @Override
    public final void onRegionEntered(BeaconRegionState region) {
        ElnotecLog.debug("Entered region: " + region.identifier);
        BeaconLogManager.getInstance().logEnter(region);

        if(region instanceof IBeaconRegion) {
            BeaconRegistry bReg = BeaconRegistry.getInstance();
            // The region's uuid, major and minor identity is looked up in the registry before
            // ActionManager sees it.
            Beacon beacon = bReg.findByIdentity((IBeaconRegion)region);
            ActionManager.getInstance().onBeaconEntered(beacon);
        }

        // Start ranging
        try {
            RegionMonitor.getInstance();
            // This runs for every entered region, whether beacon or iBeacon.
            RegionMonitor.start();
        } catch (BleNotAvailableException e) {
            ElnotecLog.info("Couldn't start ranging mode, bluetooth not available");
        }
    }

    @Override
    public final void onRegionExited(BeaconRegionState region) {
        ElnotecLog.debug("Exited region: " + region.identifier);

        BeaconLogManager.getInstance().logExit(region);

        if(region instanceof IBeaconRegion) {
            BeaconRegistry bReg = BeaconRegistry.getInstance();
            Beacon beacon = bReg.findByIdentity((IBeaconRegion)region);
            ActionManager.getInstance().onBeaconExited(beacon);
        }
    }

    @Override
    public final void onAllRegionsExited() {
        ElnotecLog.debug("Exited all beacon regions, resetting ranging manager");

        // ExitCheckTask calls this only after an exit leaves every BeaconRegion OUTSIDE; it sets
        // BeaconRanger's firstRun flag back to true.
        BeaconRanger.getInstance().firstRun = true;
    }
}
