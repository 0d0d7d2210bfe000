/*
 * Shared string keys for local broadcast actions, intent extras, engine options and JSON fields
 * used across the SDK. The action names repeat BROADCAST_PREFIX as literals, so changing the
 * prefix does not change them. The fields from the engine options group onward are not final and
 * can be reassigned at runtime.
 */
package com.elnotec.sdk.external;

public class ROXConsts
{

  public static final String BROADCAST_PREFIX = "com.elnotec.sdk";
  /**
   * BeaconRanger sends this action through LocalBroadcastManager after each non-empty ranging
   * batch.
   */
  public static final String BEACON_RANGE_UPDATE = "com.elnotec.sdk.beacon_range_updated";
  public static final String MESSAGE_FIRED = "com.elnotec.sdk.message_fired";
  public static final String WEBHOOK_POSTED = "com.elnotec.sdk.webhook_posted";


  // Notification Actions
  public static final String BROADCAST_IDENTIFIER = "com.elnotec.broadcast";
  public static final String REMOTE_NOTIF = "com.elnotec.remote";

  // Extras

  public static final String EXTRA_BROADCAST_JSON = "broadcast_json";
  /**
   * Holds a JSON array string with one Beacon.toJson object (id, name, tags, proximity) per
   * matched beacon; the array is empty when none matched.
   */
  public static final String EXTRA_RANGE_DATA = "ranging_data";
  public static final String EXTRA_MESSAGE_DATA = "message_data";
  public static final String EXTRA_MESSAGE_URL = "message_url";
  public static final String EXTRA_MESSAGE_PARCEL = "message_parcel";
  public static final String EXTRA_MESSAGE_ACTION = "action";
  public static final String EXTRA_MESSAGE_TRIGGER = "trigger";
  public static final String EXTRA_ACTIVITY_INTENT = "notification_intent";

  // Config Options

  public static String ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT = "mute_bluetooth_alert";
  public static String ENGINE_OPTIONS_MUTE_REQUEST_ALERTS = "mute_request_alerts";
  public static String ENGINE_OPTIONS_START_LOCATION_DEACTIVATED = "start_location_deactivated";
  
  // rox_json variables
  public static String BEACON_ID = "beacon_id";
  public static String BEACON_NAME = "beacon_name";
  public static String BEACON_TAGS = "beacon_tags";
  public static String PROXIMITY_VALUE = "proximity_value";
  public static String PROXIMITY_STRING = "proximity_string";
  
  /**
   * Keys for geographic region fields: id, coordinates, radius, name and tags.
   */
  public static String NotifGeoRegionId = "georegion_id";
  public static String NotifGeoRegionLat = "georegion_lat";
  public static String NotifGeoRegionLon = "georegion_lon";
  public static String NotifGeoRegionRadius = "georegion_radius";
  public static String NotifGeoRegionName = "georegion_name";
  public static String NotifGeoRegionTags = "georegion_tags";
}
