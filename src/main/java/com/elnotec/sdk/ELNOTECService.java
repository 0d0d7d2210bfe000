/*
 * Android service that carries the engine's work, keeping its state in static fields and
 * EngineState so that ELNOTECEngine, GCM handling and the startup tasks can reach it through
 * static methods. onStartCommand either applies the options from the starting intent or, after an
 * OS restart, reloads them through EngineState, then posts StartupRunnable, which gathers device
 * info, requests a GCM token and later runs device registration. Alias calls POST or DELETE
 * through the shared API client, with response handlers doing the follow-up. handleGcmMessage
 * turns a pushed JSON payload into a notification or location options.
 */
package com.elnotec.sdk;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rollbar.android.Rollbar;
import com.elnotec.sdk.api.RoxApiClient;
import com.elnotec.sdk.api.RegistrationManager;
import com.elnotec.sdk.api.RemoveAliasResponseHandler;
import com.elnotec.sdk.api.SetAliasResponseHandler;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.logging.MetadataEntry;
import com.elnotec.sdk.push.GcmRegistrationStore;
import com.elnotec.sdk.push.GcmRegistrationTask;
import com.elnotec.sdk.push.GcmSetup;
import com.elnotec.sdk.push.LocationOptions;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.state.DeviceInfo;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.ElnotecLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ELNOTECService extends Service
{
  /**
   * Returned by every onBind; EngineServiceConnection reads the service back out of it.
   */
  private final IBinder binder = new ServiceBinder(this);
  /**
   * True when this start came from the OS: a null intent or a BOOT extra.
   */
  public static boolean restartedByOs = false;
  /**
   * Set here only on an OS restart; after a normal start, EngineServiceConnection sets it once the
   * bind completes.
   */
  public static ELNOTECService instance = null;
  /**
   * Saved in onStartCommand; the static methods below use it, so they need a prior start.
   */
  public static Context appContext = null;
  
  public static void setNotificationActivity(FragmentActivity activity)
  {
    EngineState.setActivity(activity);
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    ElnotecLog.info("ELNOTEC Service Started");
    appContext = getApplicationContext();
    // Error reporting is initialised on every start command, before the options are applied.
    Rollbar.init(appContext, "YOUR_ROLLBAR_ACCESS_TOKEN", "release");
    try
    {
      PreferenceManager.getDefaultSharedPreferences(appContext);
      // No intent or a boot intent means the OS restarted the service.
      if ((intent == null) || (intent.getBooleanExtra("BOOT", false)))
      {
        ElnotecLog.info("Service has been restarted by OS");
        restartedByOs = true;
        instance = this;
        ElnotecLog.debug("Loading last engine configuration since no intent was passed");
        // With no usable intent, the options, notification icon and activity class come from
        // EngineState's load methods instead of extras.
        EngineState.getInstance().loadEngineOptions();
        EngineState.getInstance().loadLastResource();
        EngineState.getInstance().loadLastActivity();
      }
      else
      {
        restartedByOs = false;
        // These extras are written by ELNOTECEngine.startEngineWithOptions; the drawable falls
        // back to -1 when absent.
        HashMap options = (HashMap)intent.getSerializableExtra("options_extra");
        int notificationDrawable = intent.getIntExtra("notification_drawable", -1);
        // A MissingApplicationIdException raised anywhere in this try skips the rest, including
        // posting StartupRunnable.
        EngineState.getInstance().applyEngineOptions(options);
        EngineState.getInstance().setLastResource(notificationDrawable);
        String activityClassName;
        if ((activityClassName = intent.getStringExtra("default_activity_class_name_extra")) != null)
        {
          ElnotecLog.debug("Default package name for notifications set to: " + activityClassName);
          EngineState.getInstance().setLastActivity(activityClassName);
        }
        else
        {
          // With no class name given, the app's launcher activity is used, or none when the app
          // declares none.
          Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
          // A null launch intent gives a null class name, which is stored as is.
          activityClassName = launchIntent == null ? null : launchIntent.getComponent().getClassName();
          ElnotecLog.debug("Default package name for notifications: " + activityClassName);
          EngineState.getInstance().setLastActivity(activityClassName);
        }
      }
      // Tags error reports with the device id, current alias and application id.
      Rollbar.setPersonData(EngineState.deviceId, RegistrationManager.getInstance().alias, EngineState.applicationId);
      int delay = 0;
      // An "UNKNOWN" device id delays startup by 1000 ms instead of 0, so StartupRunnable then
      // runs one second later.
      if (EngineState.deviceId.equals("UNKNOWN")) {
        delay = 1000;
      }
      // A Handler built here posts to the looper of the thread running onStartCommand, which for a
      // service is the main thread.
      new Handler().postDelayed(new StartupRunnable(this), delay);
    }
    catch (MissingApplicationIdException e)
    {
      // Only logged: the service still returns START_STICKY, but no startup work is posted.
      ElnotecLog.info("Missing application id. Please view documentation about adding application id and retry.");
    }
    // The OS restarts a sticky service with a null intent. The branch above treats that as a
    // restart.
    return START_STICKY;
  }
  
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }
  
  public void onDestroy()
  {
    ElnotecLog.warning("Service has been destroyed by OS!!!");
    // Region states are persisted before the service goes away.
    RegionManager.getInstance().persistRegionStates();
  }
  
  public static void activateLocation()
  {
    ElnotecLog.info("Location activate called");
    // The flag is set first, so isLocationActivated reports true even if the BLE scan below fails.
    EngineState.locationActivated = true;
    LocationManager.getInstance().startUpdatingLocation();
    try
    {
      BleManager.getInstance().startScan();
    }
    catch (BleNotAvailableException e)
    {
      // A missing BLE only prints the trace; location updates are already started at this point.
      e.printStackTrace();
    }
  }
  
  public static void deactivateLocation()
  {
    ElnotecLog.info("Location deactivate called");
    // Clears the flag that isLocationActivated and registration report, then stops location
    // updates.
    EngineState.locationActivated = false;
    LocationManager.getInstance().stopUpdatingLocation();
  }
  
  public static void addVisitMetadata(String key, Object value)
  {
    // Metadata goes to the beacon log, not to registration.
    BeaconLogManager.getInstance().logMetadata(key, value);
  }
  
  public static void addVisitMetadataHashmap(HashMap metadata)
  {
    Iterator iterator = metadata.keySet().iterator();
    while (iterator.hasNext())
    {
      // Every key is cast to String, so a non-String key throws ClassCastException partway
      // through, after earlier keys were logged.
      String key = (String)iterator.next();
      BeaconLogManager.getInstance().logMetadata(key, metadata.get(key));
    }
  }
  
  public static void addRegistrationMetadata(String key, Object value)
  {
    // Queued entries are sent as "metadata" by the next RegisterDeviceTask through buildLogsArray.
    RegistrationManager.getInstance().logs.add(new MetadataEntry(key, value));
  }
  
  /**
   * Needs appContext from onStartCommand; fills the static DeviceInfo fields that
   * RegisterDeviceTask later serialises.
   */
  public static void runFirstRunActions()
  {
    ElnotecLog.debug("Calling first run actions");
    DeviceInfo.osVersion = Build.VERSION.RELEASE;
    DeviceInfo.model = Build.MODEL;
    DeviceInfo.product = Build.PRODUCT;
    DeviceInfo.osName = "Android OS";
    DeviceInfo.carrier = ((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    DeviceInfo.wifiMac = ((WifiManager)appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    ElnotecLog.debug("Device: " + DeviceInfo.product);
    ElnotecLog.debug("Model: " + DeviceInfo.model);
    ElnotecLog.debug("Carrier: " + DeviceInfo.carrier);
    ElnotecLog.debug("Wifi mac address: " + DeviceInfo.wifiMac);
    ElnotecLog.debug("System name: " + DeviceInfo.osName);
    ElnotecLog.debug("System version: " + DeviceInfo.osVersion);
    ElnotecLog.debug("Device info dictionary: " + DeviceInfo.toJsonObject().toString());
    String token;
    // Registers with GCM when no token is stored yet.
    if ((token = GcmRegistrationStore.getRegistrationId(appContext)).isEmpty()) {
      new GcmRegistrationTask(appContext).execute(new Object[] { null, null, null });
    }
    ElnotecLog.debug("GCM token: " + token);
  }
  
  public static void setAlias(String alias, ELNOTECStatusCallback callback)
  {
    ElnotecLog.info("Call to set alias made with: " + alias);
    RegistrationManager registrationManager = RegistrationManager.getInstance();
    JSONObject params = new JSONObject();
    try
    {
      // putOpt with a null alias leaves the key out, so the body becomes an empty JSON object.
      params.putOpt("alias", alias);
    }
    catch (JSONException e)
    {
      ElnotecLog.error("Couldn't create set alias parameters, json exception", e);
    }
    try
    {
      RoxApiClient apiClient = RoxApiClient.getInstance();
      SetAliasResponseHandler responseHandler = new SetAliasResponseHandler(registrationManager, alias, callback);
      StringEntity entity;
      (entity = new StringEntity(params.toString())).setContentType("application/json");
      // The placeholders in the path template are filled by RoxApiClient.resolveUrl.
      String path = RoxApiClient.resolveUrl("<api_root>/devices/<device_id>/alias/<application_id>");
      ElnotecLog.debug("Alias path: " + path);
      ElnotecLog.debug("Alias POST json: " + params.toString());
      // Asynchronous: the outcome reaches the caller's callback through SetAliasResponseHandler,
      // which also holds the manager and the alias.
      apiClient.httpClient.post(appContext, path, entity, "application/json", responseHandler);
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
  }
  
  public static void removeAlias(ELNOTECStatusCallback callback)
  {
    ElnotecLog.info("Call to remove alias");
    RegistrationManager registrationManager = RegistrationManager.getInstance();
    RoxApiClient apiClient = RoxApiClient.getInstance();
    RemoveAliasResponseHandler responseHandler = new RemoveAliasResponseHandler(registrationManager, callback);
    String path = RoxApiClient.resolveUrl("<api_root>/devices/<device_id>/alias/<application_id>");
    ElnotecLog.debug("Removing alias");
    // DELETE on the same path that setAlias posts to; RemoveAliasResponseHandler reports to the
    // callback.
    apiClient.httpClient.delete(appContext, path, responseHandler);
  }
  
  public static String getAlias()
  {
    // Returns the alias held in RegistrationManager; no request is made.
    return RegistrationManager.getInstance().alias;
  }
  
  /**
   * Error and deleted-message types are only logged. Only "gcm" messages whose com.elnotec.remote
   * extra holds JSON lead to any action.
   */
  public static void handleGcmMessage(Intent intent)
  {
    GcmSetup.prepare();
    Bundle extras = intent.getExtras();
    // The message type decides which branch below handles the intent.
    String value = GoogleCloudMessaging.getInstance(appContext).getMessageType(intent);
    // An intent with empty extras is ignored whatever its type.
    if (!extras.isEmpty())
    {
      if ("send_error".equals(value))
      {
        ElnotecLog.warning("Send error: " + extras.toString());
        return;
      }
      if ("deleted_messages".equals(value))
      {
        ElnotecLog.debug("Deleted messages on server: " + extras.toString());
        return;
      }
      if ("gcm".equals(value))
      {
        ElnotecLog.debug("Received gcm message: " + extras.toString());
        if ((value = extras.getString("com.elnotec.remote")) != null) {
          try
          {
            JSONObject payload = new JSONObject(value);
            // optString yields "" for a missing key, so a payload without "message" shows no
            // notification. The message fills both title and text, and the fixed notification id
            // makes each new one replace the previous.
            if (!(value = payload.optString("message")).equals(""))
            {
              NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext).setSmallIcon(EngineState.lastResource).setContentTitle(value).setContentText(value).setAutoCancel(true);
              ((NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(25828181, builder.build());
            }
            // The "o" value is parsed as an int; a non-numeric value throws NumberFormatException,
            // which the JSONException catch below does not handle.
            if (!(value = payload.optString("o")).equals("")) {
              LocationOptions.applyOptions(Integer.parseInt(value));
            }
          }
          catch (JSONException e)
          {
            ElnotecLog.error("Couldn't parse remote notif, json exception", e);
          }
        }
      }
    }
  }
}
