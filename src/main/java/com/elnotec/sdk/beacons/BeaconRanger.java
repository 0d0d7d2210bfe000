/*
 * Receives each batch of BLE ranging results, records sightings in the current beacon log, matches
 * them to registered beacons, reports proximity changes and broadcasts the matches, then decides
 * whether background ranging should stop. RegionMonitor results arrive in onBeaconsRanged. That
 * method calls processRanged and, through it, buildRangeResults, broadcastRangeUpdate and, for the
 * first non-empty batch only, postRangeToServer. The sleepUntil deadline is shared state:
 * processRanged pushes it forward, and onBeaconsRanged stops ranging once it has passed while the
 * app is not in the foreground. One instance is kept in the static instance field.
 */
package com.elnotec.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.api.NearbyManager;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.BeaconLog;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.logging.BeaconSighting;
import com.elnotec.system.ble.BleScanResult;
import com.elnotec.system.ble.RangingListener;
import com.elnotec.system.clapis.RegionMonitor;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.ElnotecLog;
import com.elnotec.system.utils.TimeUtils;
import com.elnotec.system.utils.TopActivityChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconRanger
  implements RangingListener
{
  /**
   * Cleared by the first non-empty batch, so only that batch is posted to the server and sets the
   * initial 180 s window.
   */
  public boolean firstRun = true;
  /**
   * When true, the next non-empty batch renews the deadline and restarts ranging as if the app
   * were in the foreground; processRanged then clears it.
   */
  boolean forceSleep = false;
  public static BeaconRanger instance = null;
  /**
   * Deadline in epoch milliseconds, first set 10 s after the instance is built.
   */
  double sleepUntil = System.currentTimeMillis() + 10000L;
  private BroadcastReceiver screenReceiver = new ScreenOnReceiver(this);

  protected BeaconRanger()
  {
    IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
    filter.addAction("android.intent.action.SCREEN_ON");
    // Registers for screen-on broadcasts. This needs ELNOTECService.appContext to be set before
    // getInstance is first called.
    ELNOTECService.appContext.registerReceiver(this.screenReceiver, filter);
  }

  /**
   * Created lazily, so the screen-on receiver is registered on the first call.
   */
  public static BeaconRanger getInstance()
  {
    if (instance == null) {
      instance = new BeaconRanger();
    }
    return instance;
  }

  /**
   * A BleNotAvailableException from either call is only logged, so callers get no sign that
   * ranging did not start.
   */
  public static void startRanging()
  {
    try
    {
      RegionMonitor.getInstance();
      RegionMonitor.start();
    }
    catch (BleNotAvailableException exception)
    {
      ElnotecLog.info("Couldn't start ranging " + exception.getLocalizedMessage());
    }
  }

  /**
   * Empty batches skip processing but still reach the deadline check. While the app is in the
   * foreground, ranging is never stopped here.
   */
  @Override
  public final void onBeaconsRanged(Collection scanResults)
  {
    if (scanResults.size() == 0) {
      ElnotecLog.debug("No beacons ranged");
    } else {
      ElnotecLog.debug(scanResults.size() + " beacon ranged");
      processRanged(scanResults);
    }
    if (!TopActivityChecker.isElnotecAppForeground()) {
      if (System.currentTimeMillis() > this.sleepUntil)
      {
        ElnotecLog.debug("Ranging sleep date hit");
        try
        {
          RegionMonitor.getInstance();
          RegionMonitor.stop();
        }
        catch (BleNotAvailableException exception)
        {
          ElnotecLog.info("Couldn't stop ranging " + exception.getLocalizedMessage());
        }
      }
      else
      {
        // Converts milliseconds to seconds: a deadline 45500 ms away logs 45.5.
        double remainingSleepTime = (this.sleepUntil - System.currentTimeMillis()) / 1000.0D;
        ElnotecLog.debug("Background ranging will sleep in " + remainingSleepTime + " seconds");
      }
    }
  }

  private void processRanged(Collection<BleScanResult> scanResultsCollection)
  {
    boolean isProximityEventFound = false;
    for (BleScanResult scanResult : scanResultsCollection) {
      ElnotecLog.verbose("Ranged beacon: " + scanResult.getDescription());
    }
    // buildRangeResults logs, reports proximity changes and broadcasts before this check, so those
    // side effects happen whether or not a proximity event is found.
    Iterator iterator = buildRangeResults(scanResultsCollection).iterator();
    while (iterator.hasNext())
    {
      Beacon beacon = (Beacon)iterator.next();
      if (ActionManager.getInstance().isInProximity(beacon))
      {
        isProximityEventFound = true;
        break;
      }
    }
    // Runs on the first non-empty batch whatever the app state: the deadline becomes now + 180 s
    // and the raw results are posted.
    if (this.firstRun)
    {
      this.sleepUntil = (System.currentTimeMillis() + 180000L);
      this.firstRun = false;
      postRangeToServer(scanResultsCollection);
    }
    // The deadline is renewed and ranging restarted only in the foreground or when forced.
    // Otherwise the deadline stays, and once it passes, onBeaconsRanged stops ranging. Example: a
    // proximity match at time t sets t + 180000, while no match sets t + 10000.
    if ((this.forceSleep) || (TopActivityChecker.isElnotecAppForeground()))
    {
      this.forceSleep = false;
      if (isProximityEventFound)
      {
        ElnotecLog.debug("Proximity event found, adding 180000 to ranging sleep");
        this.sleepUntil = (System.currentTimeMillis() + 180000L);
      }
      else
      {
        ElnotecLog.debug("Proximity event not found, adding 10000 to ranging sleep");
        if ((this.forceSleep) || (TopActivityChecker.isElnotecAppForeground())) {
          this.sleepUntil = (System.currentTimeMillis() + 10000L);
        }
      }
      startRanging();
    }
  }

  /**
   * Returns only beacons found in BeaconRegistry, in scan order. Unknown beacons are still written
   * to the log but not returned, because each scan result is recorded before the registry lookup.
   */
  private static ArrayList buildRangeResults(Collection<BleScanResult> scanResultsCollection)
  {
    ArrayList rangeResultArray = new ArrayList();
    for (BleScanResult scanResult : scanResultsCollection)
    {
      IBeaconData beaconData = new IBeaconData(scanResult);
      BeaconLogManager beaconLogManager = BeaconLogManager.getInstance();
      RoxLocation roxLocation = LocationManager.getInstance().getRoxLocation();
      BeaconLog beaconLog = beaconLogManager.getCurrentLog();
      if (beaconLog.beaconsByKey.get(beaconData.getKey()) == null) {
        beaconLog.beaconsByKey.put(beaconData.getKey(), new ArrayList());
      }
      List sightings = (List)beaconLog.beaconsByKey.get(beaconData.getKey());
      // A new sighting starts only when proximity differs from the last one. For proximities near,
      // near, far, the second near only bumps the first sighting's count and lastSeen, and far
      // adds a second sighting.
      if ((sightings.size() == 0) || (BeaconLog.lastOf(sightings).proximity != beaconData.getProximity())) {
        sightings.add(new BeaconSighting(beaconData));
      } else {
        BeaconSighting lastSighting = BeaconLog.lastOf(sightings);
        lastSighting.count++;
        lastSighting.lastSeen = TimeUtils.currentTime();
      }
      // Only the latest location per beacon key is kept.
      beaconLog.beaconMetadata.put(beaconData.getKey(), roxLocation);
      boolean expired = false;
      // Logs older than ten minutes are marked and uploaded
      if (beaconLog.createdAt + 600000L < System.currentTimeMillis())
      {
        beaconLog.closed = true;
        expired = true;
      }
      if (expired) {
        beaconLogManager.uploadLogs();
      }
      ElnotecLog.verbose("Ranged " + beaconData.uuid + "," + beaconData.major + "," + beaconData.minor);
      Beacon elnotecBeacon = BeaconRegistry.getInstance().findByIdentity(beaconData);
      if (elnotecBeacon != null)
      {
        // Replaces the scan data on the registry's own Beacon object, so later lookups and toJson
        // see this sighting's proximity.
        elnotecBeacon.ibeacon = new IBeaconData(scanResult);
        rangeResultArray.add(elnotecBeacon);
        ActionManager.getInstance().onProximityChanged(elnotecBeacon);
      }
    }
    // Sent even when no beacon matched, in which case the extra holds an empty JSON array.
    broadcastRangeUpdate(rangeResultArray);
    return rangeResultArray;
  }

  /**
   * A beacon that fails to serialize is left out.
   */
  private static void broadcastRangeUpdate(ArrayList<Beacon> beaconArray)
  {
    JSONArray beaconsJson = new JSONArray();
    for (Beacon elnotecBeacon : beaconArray) {
      try
      {
        beaconsJson.put(elnotecBeacon.toJson());
      }
      catch (JSONException e)
      {
        ElnotecLog.error("Couldn't create JSON object from elnotec beacon for ranging update", e);
      }
    }
    Intent intent = new Intent(ROXConsts.BEACON_RANGE_UPDATE);
    intent.putExtra(ROXConsts.EXTRA_RANGE_DATA, beaconsJson.toString());
    // A local broadcast reaches only receivers in this app's process that are registered for
    // BEACON_RANGE_UPDATE.
    LocalBroadcastManager.getInstance(ELNOTECService.appContext).sendBroadcast(intent);
  }

  private static void postRangeToServer(Collection<BleScanResult> scanResultCollection)
  {
    JSONArray beaconArray = new JSONArray();
    try
    {
      for (BleScanResult scanResult : scanResultCollection)
      {
        IBeaconData beaconData = new IBeaconData(scanResult);
        JSONObject beaconJSON = new JSONObject();
        JSONObject idJson = new JSONObject();
        idJson.put("uuid", beaconData.uuid);
        idJson.put("major", beaconData.major);
        idJson.put("minor", beaconData.minor);
        beaconJSON.put("id", idJson);
        beaconJSON.put("rssi", beaconData.rssi);
        beaconJSON.put("accuracy", beaconData.accuracy);
        beaconJSON.put("proximity", beaconData.proximity);
        beaconArray.put(beaconJSON);
      }
    }
    catch (JSONException e)
    {
      ElnotecLog.error("Couldn't create ranged beacon json", e);
    }
    // Reached even after a JSONException, so a partial array can be sent. Unregistered beacons are
    // included, because raw scan results are used.
    NearbyManager.getInstance().requestNearbyBeacons(LocationManager.getInstance().getRoxLocation(), beaconArray);
  }
}
