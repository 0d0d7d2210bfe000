/*
 * Detects beacon-region exits by timeout and tells beacon listeners about them, as one link in a
 * chain that keeps itself going. Each run does the check only when the last BLE scan was under 25
 * seconds ago. It asks every BeaconRegionState in the manager's map to check its timeout and fires
 * onRegionExited for each one that reports CHANGED. After any such exit it fires
 * onAllRegionsExited if no BeaconRegion is still outside OUTSIDE, then saves the region states.
 */
package com.elnotec.sdk.regions;

import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.beacon.BeaconRegionListener;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.clapis.BeaconRegionState;
import com.elnotec.system.clapis.EntryState;
import com.elnotec.system.clapis.MonitoredRegion;
import com.elnotec.system.clapis.RegionStatus;
import com.elnotec.system.logging.ElnotecLog;

import java.util.Collection;
import java.util.List;

final class ExitCheckTask implements Runnable {

    final RegionManager manager;

    ExitCheckTask(RegionManager manager) {
        this.manager = manager;
    }

    /**
     * The timeout check is skipped when scanning looks stale, but the reschedule at the end runs
     * either way, so the loop keeps going.
     */
    public final void run() {
        long current = System.currentTimeMillis();
        // Whole seconds since the last scan, truncated by integer division: 24,999 ms gives 24 and
        // runs the check, while 25,000 ms gives 25 and skips it.
        long delta = (current - BleManager.getInstance().lastScanMillis) / 1000;
        if (delta < 25) {
            ElnotecLog.debug("Running exit check");
            boolean exitedAnyRegions = exitInsideBeaconRegions(manager);
            // The all-exited test and the state save happen only when at least one region changed
            // in this run.
            if (exitedAnyRegions) {
                notifyAllBeaconRegionsExitedIfOutside(manager);
                manager.persistRegionStates();
            }
        }
        //Reschedule
        manager.scheduleExitCheck();
    }

    private static boolean exitInsideBeaconRegions(RegionManager manager) {
        boolean exitedRegion = false;
        Collection<MonitoredRegion> values = manager.regions.values();
        for (MonitoredRegion candidate: values) {
            if(candidate instanceof BeaconRegionState) {
                // Here a CHANGED result from checkTimeout is what counts as an exit, and every
                // beacon listener gets the same state object.
                if (RegionStatus.CHANGED == ((BeaconRegionState) candidate).checkTimeout()) {
                    exitedRegion = true;
                    for(BeaconRegionListener beaconRegionListener: (List<BeaconRegionListener>) manager.beaconListeners) {
                        beaconRegionListener.onRegionExited((BeaconRegionState) candidate);
                    }
                }
            }
        }
        return exitedRegion;
    }

    private static void notifyAllBeaconRegionsExitedIfOutside(RegionManager manager) {
        // Only notify the listeners when every beacon region is outside
        boolean allRegionsOut = true;
        for (BeaconRegion beaconRegion: (List<BeaconRegion>) manager.getBeaconRegions()) {
            // Only BeaconRegion instances are checked; with no such regions the loop never runs,
            // allRegionsOut stays true and listeners are still notified.
            if (beaconRegion.entryState != EntryState.OUTSIDE) {
                allRegionsOut = false;
                break;
            }
        }

        if (allRegionsOut) {
            for(BeaconRegionListener beaconRegionListener: (List<BeaconRegionListener>) manager.beaconListeners) {
                beaconRegionListener.onAllRegionsExited();
            }
        }
    }
}
