/*
 * Holds, as one shared instance, the beacons parsed from server JSON, keeping one per id and
 * finding them by iBeacon key or by id. Every public method first calls awaitUnlock, which waits
 * until the locked flag is clear and then sets it. Each method clears the flag again before
 * returning.
 */
package com.elnotec.sdk.beacons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.elnotec.system.logging.ElnotecLog;

public final class BeaconRegistry
{
  private static BeaconRegistry instance = null;

  private List<Beacon> beacons = new ArrayList<>();
  /* If true, the BeaconRegistry is in the middle of a read/write operation. */
  private volatile boolean locked = false;

  protected BeaconRegistry() {
  }

  public static synchronized BeaconRegistry getInstance()
  {
    if (instance == null) {
      instance = new BeaconRegistry();
    }
    return instance;
  }

  /**
   * Entries that fail to parse are logged and skipped, and an id already present keeps its first
   * version. The returned list is the registry's own list, not a copy.
   */
  public final List parseBeacons(JSONArray beaconsJson)
  {
    awaitUnlock();
    for (int i = 0; i < beaconsJson.length(); i++) {
      try
      {
        Beacon beacon = new Beacon(beaconsJson.getJSONObject(i));
        boolean known = false;
        Iterator iterator = this.beacons.iterator();
        while (iterator.hasNext())
        {
          Beacon registered = (Beacon)iterator.next();
          if (registered.id.equals(beacon.id)) {
            known = true;
            break;
          }
        }
        if (!known) {
          this.beacons.add(beacon);
        }
      }
      catch (JSONException e)
      {
        ElnotecLog.error("Couldn't get beacons array, json exception", e);
      }
    }
    this.locked = false;
    return this.beacons;
  }

  public final Beacon findByIdentity(BeaconIdentity identity)
  {
    awaitUnlock();
    Beacon match = null;
    for (Beacon beacon : this.beacons)
    {
      // Keys match ignoring case, and the first match wins.
      if (beacon.ibeacon.getKey().equalsIgnoreCase(identity.getKey())) {
        match = beacon;
        break;
      }
    }
    this.locked = false;
    return match;
  }

  public final Beacon findById(String beaconId)
  {
    awaitUnlock();
    Beacon match = null;
    for (Beacon beacon : this.beacons)
    {
      if (beacon.id.equals(beaconId)) {
        match = beacon;
        break;
      }
    }
    this.locked = false;
    return match;
  }

  /**
   * Polls every 100 ms until the flag is clear; an interrupt is printed and the wait goes on.
   * Because the method is synchronized, only one caller waits at a time while others block on the
   * monitor.
   */
  private synchronized void awaitUnlock()
  {
    while (this.locked)
    {
      ElnotecLog.verbose("Beacon list locked!  Waiting...");
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    this.locked = true;
  }
}
