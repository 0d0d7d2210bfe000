/*
 * Builds a beacon record from server JSON and turns it back into JSON as trigger data. Each
 * instance owns one Trigger made from its id and the type "beacon". Its ibeacon field carries the
 * latest scan data, which is written out as proximity.
 */
package com.elnotec.sdk.beacons;

import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.TriggerSource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Beacon
  implements TriggerSource
{
  public String id;
  public String name;
  public ArrayList<String> tags = new ArrayList<String>();
  private String monitoring;
  public IBeaconData ibeacon;
  private Trigger trigger;

  /**
   * Every key is required. A missing or mistyped id, name, monitoring, ibeacon or tags value
   * throws JSONException before the object is finished, and BeaconRegistry.parseBeacons then skips
   * that entry.
   */
  public Beacon(JSONObject jsonObject)
    throws JSONException
  {
    this.id = jsonObject.getString("id");
    this.name = jsonObject.getString("name");
    this.monitoring = jsonObject.getString("monitoring");
    this.ibeacon = new IBeaconData(jsonObject.getJSONObject("ibeacon"));
    JSONArray array = jsonObject.getJSONArray("tags");
    for (int i = 0; i < array.length(); i++) {
      this.tags.add(array.getString(i));
    }
    this.trigger = new Trigger(this.id, "beacon");
  }

  public final JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("id", this.id);
    json.put("name", this.name);
    JSONArray tagsJson = new JSONArray();
    for (int i = 0; i < this.tags.size(); i++) {
      tagsJson.put(this.tags.get(i));
    }
    json.put("tags", tagsJson);
    // Proximity comes from ibeacon, which BeaconRanger replaces on each match, so the output
    // tracks the latest sighting.
    json.put("proximity", this.ibeacon.getProximity());
    return json;
  }

  @Override
  public final JSONObject getTriggerData()
    throws JSONException
  {
    return toJson();
  }

  @Override
  public final Trigger getTrigger()
  {
    return this.trigger;
  }
}
