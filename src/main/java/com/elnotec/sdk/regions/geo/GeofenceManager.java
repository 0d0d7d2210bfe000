/*
 * Bridges geofence events from the region layer to logging and actions, and pushes or pulls the
 * geo regions held by RegionManager to and from the monitoring layer. The single instance
 * registers itself as a geo listener when getInstance first creates it, so enter and exit
 * callbacks arrive only after that call. Each callback is dropped when
 * EngineState.locationActivated is false. Otherwise it logs the transition first and then hands
 * the region to ActionManager.
 */
package com.elnotec.sdk.regions.geo;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.clapis.RegionMonitor;
import com.elnotec.system.logging.ElnotecLog;

import java.util.List;

public final class GeofenceManager implements GeoRegionListener {
    private static GeofenceManager instance = null;
    private BeaconRanger beaconScanner = null;

    /**
     * Registration happens in the constructor, so every instance created adds one more listener
     * entry.
     */
    protected GeofenceManager() {
         RegionManager.getInstance().geoListeners.add(this);
    }

    public static GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    /**
     * Hands the monitor every geo region RegionManager currently holds, including any that
     * removeGeofences took out.
     */
    public static void refreshGeofences() {
        RegionMonitor.getInstance().addRegions(RegionManager.getInstance().getGeoRegions());
    }

    /**
     * Drops each geo region from the monitor's id map and unregisters its platform geofence.
     * RegionManager's own list is not touched, so refreshGeofences can add the regions back.
     */
    public static void removeGeofences() {
        for (GeofenceRegion geoRegion : (List<GeofenceRegion>) RegionManager.getInstance().getGeoRegions()) {
            RegionMonitor.getInstance().regionsById.remove(geoRegion.identifier);

            if (geoRegion instanceof GeofenceRegion) {
                LocationManager.getInstance().removeGeofence(geoRegion);
            }
        }
    }

    @Override
    public final void onRegionEntered(GeofenceRegion geofenceRegion) {
        if (!EngineState.locationActivated) {
            ElnotecLog.debug("Entered region " + geofenceRegion.identifier + " but location deactivated, ignoring");
            return;
        }
        ElnotecLog.debug("Entered region: " + geofenceRegion.identifier);
        BeaconLogManager.getInstance().logEnter(geofenceRegion);
        ActionManager.getInstance().onGeofenceEntered(geofenceRegion);
    }

    @Override
    public final void onRegionExited(GeofenceRegion geofenceRegion) {
        if (!EngineState.locationActivated) {
            ElnotecLog.debug("Exited region " + geofenceRegion.identifier + " but location deactivated, ignoring");
            return;
        }
        ElnotecLog.debug("Exited region: " + geofenceRegion.identifier);
        BeaconLogManager.getInstance().logExit(geofenceRegion);
        ActionManager.getInstance().onGeofenceExited(geofenceRegion);
    }
}
