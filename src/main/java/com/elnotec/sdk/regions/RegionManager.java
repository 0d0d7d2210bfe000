/*
 * Keeps the monitored regions keyed by identifier, rebuilds them from JSON lists, and turns
 * RegionMonitor's entry and exit callbacks into listener events. Beacon, iBeacon and geofence
 * lists are each merged by a mark-and-sweep on the regions' active flag, so known regions keep
 * their entry state. Each change that reaches listeners is followed by writing every region's
 * EntryState to a private file. After an OS restart the constructor reads that file back, and
 * putRegion applies each saved state once. The constructor also starts the ExitCheckTask loop that
 * detects beacon exits by timeout.
 */
package com.elnotec.sdk.regions;

import android.os.Handler;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.beacon.BeaconRegionListener;
import com.elnotec.sdk.regions.beacon.IBeaconRegion;
import com.elnotec.sdk.regions.geo.GeoRegionListener;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.system.clapis.BeaconRegionState;
import com.elnotec.system.clapis.EntryState;
import com.elnotec.system.clapis.MonitoredRegion;
import com.elnotec.system.clapis.RegionMonitor;
import com.elnotec.system.clapis.RegionStatus;
import com.elnotec.system.logging.ElnotecLog;
import com.elnotec.system.regionmonitoring.RegionMonitoringListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionManager implements RegionMonitoringListener {
    /**
     * Created on the first getInstance call, with no locking around the check.
     */
    private static RegionManager instance = null;

    /**
     * Identifier to MonitoredRegion for every kind of region; the raw type means each read casts.
     */
    public HashMap regions = new HashMap();
    /**
     * Identifier to EntryState read back from disk; putRegion removes each entry once it applies
     * it.
     */
    private HashMap persistedStates = new HashMap();

    public List beaconListeners = new ArrayList();
    public List geoListeners = new ArrayList();

    @SuppressWarnings("unchecked")
    protected RegionManager() {
        // From here on, RegionMonitor's enter and exit callbacks reach this manager.
        RegionMonitor.getInstance().listeners.add(this);

        // Each ExitCheckTask posts the next one, so this single call keeps the check running.
        scheduleExitCheck();

        // Restore the region states saved before the service was restarted
        if(ELNOTECService.restartedByOs) {
            ObjectInputStream input;
            try {
                // Any failed read leaves persistedStates as the empty map, so regions keep
                // whatever state they are built with.
                FileInputStream fileIn = ELNOTECService.appContext.openFileInput("persistedRegions.dat");
                input = new ObjectInputStream(fileIn);
                // This is the identifier-to-EntryState map that persistRegionStates writes.
                persistedStates = (HashMap) input.readObject();
                input.close();
                fileIn.close();

            } catch (FileNotFoundException e) {
                ElnotecLog.verbose("No persisted regions file found");
            } catch(IOException e) {
                ElnotecLog.error("Can't read persisted region state file", e);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }
        return instance;
    }
    // Helper functions for dealing with BeaconRegions

    public final void updateBeaconRegionIds(JSONObject regionIds) {
        // Only the keys of regionIds are used, each one as a BeaconRegion identifier; the values
        // are ignored.
        Iterator<String> keys = regionIds.keys();

        // Mark every known region; putRegion clears the mark on regions that are still listed
        List<BeaconRegion> regions = getBeaconRegions();
        for (BeaconRegion region : regions) {
            region.active = true;
        }
        
        // Example: known A and B, new keys B and C. putRegion clears B's mark and adds C, while A
        // keeps its mark and the sweep removes it.
        while(keys.hasNext()) {
            String identifier = keys.next();
            BeaconRegion region = new BeaconRegion(identifier);
            putRegion(region);
        }

        // Remove regions that are stale
        removeStaleRegions();
    }

    /**
     * Filters the map by type into a new list on each call, so callers get a snapshot.
     */
    public final List getBeaconRegions() {
        List results = new ArrayList();
        Collection<MonitoredRegion> regions = this.regions.values();
        for (MonitoredRegion region : regions) {
            if(region instanceof BeaconRegion) {
                results.add((BeaconRegion) region);
            }
        }
        return results;
    }

    public final void updateIBeaconRegions(JSONArray beaconRegions) throws JSONException {
        List<IBeaconRegion> regions = getIBeaconRegions();
        for (IBeaconRegion region : regions) {
            // Only iBeacon regions are marked here, but removeStaleRegions checks the flag on
            // every region in the map.
            region.active = true;
        }

        for (int i = 0; i < beaconRegions.length(); i++) {
            JSONObject region = beaconRegions.getJSONObject(i);
            // Each element needs an ibeacon object with uuid, major and minor. A missing key
            // throws out of the method after the marks are set and before the sweep.
            JSONObject iBeacon = region.getJSONObject("ibeacon");

            String uuid = iBeacon.getString("uuid");
            int major = iBeacon.getInt("major");
            int minor = iBeacon.getInt("minor");

            IBeaconRegion iBeaconRegion = new IBeaconRegion(uuid, major, minor);
            putRegion(iBeaconRegion);
        }

        // Remove regions that are stale
        removeStaleRegions();
    }

    public final List getIBeaconRegions() {
        List results = new ArrayList();
        Collection<MonitoredRegion> regions = this.regions.values();
        for (MonitoredRegion region : regions) {
            if(region instanceof IBeaconRegion) {
                results.add((IBeaconRegion) region);
            }
        }
        return results;
    }

    // Helper functions for dealing with GeofenceRegions

    public final void updateGeoRegions(JSONArray beaconRegions) throws JSONException {
        List<GeofenceRegion> regions = getGeoRegions();
        for (GeofenceRegion region : regions) {
            region.active = true;
        }
        
        for (int i = 0; i < beaconRegions.length(); i++) {
            // Errors are caught per element, so a malformed geofence is logged and skipped while
            // the rest are still merged.
            try {
                GeofenceRegion geofenceRegion = new GeofenceRegion(beaconRegions.getJSONObject(i));
                putRegion(geofenceRegion);
            } catch (JSONException e) {
                ElnotecLog.error("Couldn't create geo region, json exception", e);
            }
        }

        removeStaleRegions();
    }

    public final List getGeoRegions() {
        List results = new ArrayList();
        Collection<MonitoredRegion> regions = this.regions.values();
        for (MonitoredRegion region : regions) {
            if(region instanceof GeofenceRegion) {
                results.add((GeofenceRegion) region);
            }
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private void putRegion(MonitoredRegion r) {
        // Regions match on identifier only; the object passed in is stored only when the
        // identifier is new.
        MonitoredRegion existingRegion = (MonitoredRegion) regions.get(r.identifier);
        if (existingRegion == null) {

            if (persistedStates != null) {
                // A state saved before the restart overrides the new region's state and is then
                // dropped, so it is applied once.
                EntryState previousState = (EntryState) persistedStates.get(r.identifier);
                if (previousState != null) {
                    r.entryState = previousState;
                    persistedStates.remove(r.identifier);
                }
            }

            regions.put(r.identifier, r);
        } else {
            ElnotecLog.debug("Region already exists in manager, setting again would erroneously erase state");
            // The existing object stays so its entry state survives, and clearing the mark keeps
            // it through removeStaleRegions.
            existingRegion.active = false;
        }
    }

    public final boolean isInside(String identifier) {
        MonitoredRegion region = getRegion(identifier);
        // An unknown identifier counts as not inside.
        if (region == null) return false;
        return (region.entryState == EntryState.INSIDE);
    }

    private MonitoredRegion getRegion(String identifier) {
        return (MonitoredRegion) regions.get(identifier);
    }

    private void removeStaleRegions() {
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its values view throws ConcurrentModificationException.
        ArrayList keys = new ArrayList();
        Collection<MonitoredRegion> geo_regions = regions.values();
        for (MonitoredRegion r : geo_regions) {
            // In this class, active still being true after an update means stale.
            if (r.active) {
                keys.add(r.identifier);
            }
        }
        for (String key : (ArrayList<String>) keys) {
            regions.remove(key);
        }
    }

    @Override
    public final void onBeaconRegionEntered(String identifier) {
        // The cast expects any identifier reported as a beacon region to map to a
        // BeaconRegionState.
        BeaconRegionState region = (BeaconRegionState) getRegion(identifier);

        if (region == null) {
            ElnotecLog.verbose("InsideBeaconRegion: Couldn't find a region manager match for " + identifier);
            return;
        }

        int status = refreshStatus(region);

        // Only a CHANGED status reaches listeners and triggers a save; other results are only
        // logged by refreshStatus.
        if (status == RegionStatus.CHANGED) {
            // Pass this off to beacon ranging listener
            for (BeaconRegionListener listener: (List<BeaconRegionListener>) beaconListeners) {
                listener.onRegionEntered(region);
            }

            persistRegionStates();
        }
    }

    final void scheduleExitCheck() {
        // new Handler() binds to the calling thread's Looper, so the task runs on that thread,
        // which must have a Looper; the delay is 10,000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new ExitCheckTask(this), 10000);
    }

    @Override
    public final void onGeoRegionEntered(String identifier) {
        GeofenceRegion region = (GeofenceRegion) getRegion(identifier);

        if (region == null) {
            ElnotecLog.verbose("InsideGeoRegion: Couldn't find a region manager match for " + identifier);
            return;
        }

        int status = refreshStatus(region);

        if (status == RegionStatus.CHANGED) {
            for (GeoRegionListener listener: (List<GeoRegionListener>) geoListeners) {
                listener.onRegionEntered(region);
            }

            persistRegionStates();
        }
    }

    @Override
    public final void onGeoRegionExited(String identifier) {
        GeofenceRegion region = (GeofenceRegion) getRegion(identifier);

        if (region == null) {
            ElnotecLog.verbose("OutsideGeoRegion: Couldn't find a region manager match for " + identifier);
            return;
        }

        // This mirrors onGeoRegionEntered but calls exit(); only CHANGED notifies geo listeners
        // and saves states.
        int status = region.exit();

        if (status == RegionStatus.CHANGED) {
            ElnotecLog.debug("Region status updated, now inside: " + region.identifier);
        } else if (status == RegionStatus.UNCHANGED) {
            ElnotecLog.debug("Region status not updated, still inside: " + region.identifier);
        }

        if (status == RegionStatus.CHANGED) {
            for (GeoRegionListener r: (List<GeoRegionListener>) geoListeners) {
                r.onRegionExited(region);
            }

            persistRegionStates();
        }
    }

    private static int refreshStatus(MonitoredRegion r) {
        // Statuses other than CHANGED or UNCHANGED are returned without a log line.
        int status = r.enter();

        if (status == RegionStatus.CHANGED) {
            ElnotecLog.debug("Region status updated, now inside: " + r.identifier);
        } else if (status == RegionStatus.UNCHANGED) {
            ElnotecLog.debug("Region status not updated, still inside: " + r.identifier);
        }

        return status;
    }

    public final void persistRegionStates() {
        // Builds a snapshot of each region's EntryState, the map the constructor reads back after
        // a restart.
        HashMap stateMap = new HashMap();
        Set<String> keys = regions.keySet();

        for (String key : keys) {
            MonitoredRegion region = (MonitoredRegion) regions.get(key);
            stateMap.put(key, region.entryState);
        }

        try {
            // Mode 0 is Context.MODE_PRIVATE, so each call replaces the whole file rather than
            // appending to it.
            FileOutputStream outputStream = ELNOTECService.appContext.openFileOutput("persistedRegions.dat", 0);
            ObjectOutputStream out = new ObjectOutputStream(outputStream);
            out.writeObject(stateMap);
            out.flush();
            out.close();
            outputStream.close();
        } catch(IOException e) {
            ElnotecLog.error("Can't persist regionState", e);
        }
    }

}
