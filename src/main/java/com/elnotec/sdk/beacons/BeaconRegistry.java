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

  /**
   * The same list object is returned by parseBeacons, so callers hold the live registry list
   * rather than a snapshot.
   */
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
   * Adds each parsed beacon whose id is not already registered, so the first copy of an id is
   * kept. An entry that fails to parse is logged and skipped, and the rest are still read.
   */
  public final List parseBeacons(JSONArray paramJSONArray)
  {
    awaitUnlock();
    for (int i = 0; i < paramJSONArray.length(); i++) {
      try
      {
        Beacon localBeacon = new Beacon(paramJSONArray.getJSONObject(i));
        boolean bool = false;
        Iterator localIterator = this.beacons.iterator();
        while (localIterator.hasNext())
        {
          Beacon localObject = (Beacon)localIterator.next();
          if (((Beacon)localObject).id.equals(localBeacon.id)) {
            bool = true;
            break;
          }
        }
        if (!bool) {
          this.beacons.add(localBeacon);
        }
      }
      catch (JSONException localJSONException)
      {
        ElnotecLog.error("Couldn't get beacons array, json exception", localJSONException);
      }
    }
    // Releases the flag set by awaitUnlock.
    this.locked = false;
    return this.beacons;
  }

  public final Beacon findByIdentity(BeaconIdentity beaconID)
  {
    awaitUnlock();
    Beacon tempBeacon = null;
    for (Beacon localBeacon : this.beacons)
    {
      // Matches on the iBeacon key, ignoring case. The first match wins, and null is returned if
      // nothing matches.
      if (localBeacon.ibeacon.getKey().equalsIgnoreCase(beaconID.getKey())) {
        tempBeacon = localBeacon;
        break;
      }
    }
    this.locked = false;
    return tempBeacon;
  }

  public final Beacon findById(String beacionId)
  {
    awaitUnlock();
    Beacon tempBeacon = null;
    for (Beacon localBeacon : this.beacons)
    {
      if (localBeacon.id.equals(beacionId)) {
        tempBeacon = localBeacon;
        break;
      }
    }
    this.locked = false;
    return tempBeacon;
  }

  /**
   * Polls every 100 ms until the flag clears, then takes it. Every caller must reset locked before
   * returning, or later calls wait forever. An interrupt is printed and polling continues.
   */
  private synchronized void awaitUnlock()
  {
    BeaconRegistry localBeaconRegistry = this;
    while (this.locked)
    {
      ElnotecLog.verbose("Beacon list locked!  Waiting...");
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    }
    this.locked = true;
  }
}
