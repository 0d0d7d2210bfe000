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

/**
 * Engine service. Its static fields let the engine and posted tasks reach it without holding a
 * binding.
 */
public class ELNOTECService extends Service
{
  private final IBinder binder = new ServiceBinder(this);
  public static boolean restartedByOs = false;
  /**
   * Set here only on an OS restart; otherwise the service connection sets it.
   */
  public static ELNOTECService instance = null;
  public static Context appContext = null;
  
  public static void setNotificationActivity(FragmentActivity paramFragmentActivity)
  {
    EngineState.setActivity(paramFragmentActivity);
  }
  
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    ElnotecLog.info("ELNOTEC Service Started");
    // Must be set before anything below runs, because the static helpers and the posted tasks all
    // use appContext.
    appContext = getApplicationContext();
    // onStartCommand can run many times in a process, but Rollbar is set up only once.
    Rollbar.init(appContext, "YOUR_ROLLBAR_ACCESS_TOKEN", "release");
    try
    {
      PreferenceManager.getDefaultSharedPreferences(appContext);
      // No intent or a boot intent means the OS restarted the service.
      if ((paramIntent == null) || (paramIntent.getBooleanExtra("BOOT", false)))
      {
        ElnotecLog.info("Service has been restarted by OS");
        restartedByOs = true;
        instance = this;
        ElnotecLog.debug("Loading last engine configuration since no intent was passed");
        // The intent that carried options, drawable and activity is gone, so the values stored by
        // the setters are loaded instead.
        EngineState.getInstance().loadEngineOptions();
        EngineState.getInstance().loadLastResource();
        EngineState.getInstance().loadLastActivity();
      }
      else
      {
        restartedByOs = false;
        HashMap localHashMap = (HashMap)paramIntent.getSerializableExtra("options_extra");
        // Falls back to -1 when the extra is missing.
        int i = paramIntent.getIntExtra("notification_drawable", -1);
        EngineState.getInstance().applyEngineOptions(localHashMap);
        EngineState.getInstance().setLastResource(i);
        String str;
        if ((str = paramIntent.getStringExtra("default_activity_class_name_extra")) != null)
        {
          ElnotecLog.debug("Default package name for notifications set to: " + str);
          EngineState.getInstance().setLastActivity(str);
        }
        else
        {
          // With no class name given, the app's launcher activity is used, or none when the app
          // declares none.
          Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
          str = launchIntent == null ? null : launchIntent.getComponent().getClassName();
          ElnotecLog.debug("Default package name for notifications: " + str);
          EngineState.getInstance().setLastActivity(str);
        }
      }
      Rollbar.setPersonData(EngineState.deviceId, RegistrationManager.getInstance().alias, EngineState.applicationId);
      // Startup is delayed 1000 ms while deviceId is still "UNKNOWN"; otherwise it is posted with
      // no delay.
      int j = 0;
      if (EngineState.deviceId.equals("UNKNOWN")) {
        j = 1000;
      }
      // The Handler uses the looper of this thread, and onStartCommand runs on the main thread.
      new Handler().postDelayed(new StartupRunnable(this), j);
    }
    catch (MissingApplicationIdException localMissingApplicationIdException)
    {
      ElnotecLog.info("Missing application id. Please view documentation about adding application id and retry.");
    }
    // 1 is START_STICKY, so the OS restarts the service with a null intent. The branch above
    // treats that as a restart.
    return 1;
  }
  
  public IBinder onBind(Intent paramIntent)
  {
    return this.binder;
  }
  
  public void onDestroy()
  {
    ElnotecLog.warning("Service has been destroyed by OS!!!");
    // Region states are written out before the service ends.
    RegionManager.getInstance().persistRegionStates();
  }
  
  public static void activateLocation()
  {
    ElnotecLog.info("Location activate called");
    EngineState.locationActivated = true;
    LocationManager.getInstance().startUpdatingLocation();
    try
    {
      // BLE scanning is optional. If it is unavailable the error is printed, and location updates
      // stay on.
      BleManager.getInstance().startScan();
    }
    catch (BleNotAvailableException localBleNotAvailableException)
    {
      localBleNotAvailableException.printStackTrace();
    }
  }
  
  public static void deactivateLocation()
  {
    ElnotecLog.info("Location deactivate called");
    EngineState.locationActivated = false;
    LocationManager.getInstance().stopUpdatingLocation();
  }
  
  public static void addVisitMetadata(String paramString, Object paramObject)
  {
    BeaconLogManager.getInstance().logMetadata(paramString, paramObject);
  }
  
  public static void addVisitMetadataHashmap(HashMap paramHashMap)
  {
    // Each entry is logged on its own, just as addVisitMetadata does.
    Iterator localIterator = paramHashMap.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      BeaconLogManager.getInstance().logMetadata(str, paramHashMap.get(str));
    }
  }
  
  public static void addRegistrationMetadata(String paramString, Object paramObject)
  {
    // Only queued here; nothing is sent.
    RegistrationManager.getInstance().logs.add(new MetadataEntry(paramString, paramObject));
  }
  
  /**
   * Fills the static DeviceInfo fields that registration reads later. appContext must already be
   * set.
   */
  public static void runFirstRunActions()
  {
    ElnotecLog.debug("Calling first run actions");
    DeviceInfo.osVersion = Build.VERSION.RELEASE;
    DeviceInfo.model = Build.MODEL;
    DeviceInfo.product = Build.PRODUCT;
    DeviceInfo.osName = "Android OS";
    // "phone" and "wifi" are TELEPHONY_SERVICE and WIFI_SERVICE.
    DeviceInfo.carrier = ((TelephonyManager)appContext.getSystemService("phone")).getNetworkOperatorName();
    DeviceInfo.wifiMac = ((WifiManager)appContext.getSystemService("wifi")).getConnectionInfo().getMacAddress();
    ElnotecLog.debug("Device: " + DeviceInfo.product);
    ElnotecLog.debug("Model: " + DeviceInfo.model);
    ElnotecLog.debug("Carrier: " + DeviceInfo.carrier);
    ElnotecLog.debug("Wifi mac address: " + DeviceInfo.wifiMac);
    ElnotecLog.debug("System name: " + DeviceInfo.osName);
    ElnotecLog.debug("System version: " + DeviceInfo.osVersion);
    ElnotecLog.debug("Device info dictionary: " + DeviceInfo.toJsonObject().toString());
    Context localContext;
    String str;
    // Registers with GCM when no token is stored yet.
    if ((str = GcmRegistrationStore.getRegistrationId(localContext = appContext)).isEmpty()) {
      // The token request runs asynchronously, so on a first run the log below still prints an
      // empty token.
      new GcmRegistrationTask(localContext).execute(new Object[] { null, null, null });
    }
    ElnotecLog.debug("GCM token: " + str);
  }
  
  public static void setAlias(String paramString, ELNOTECStatusCallback paramELNOTECStatusCallback)
  {
    ElnotecLog.info("Call to set alias made with: " + paramString);
    RegistrationManager localRegistrationManager = RegistrationManager.getInstance();
    JSONObject localJSONObject = new JSONObject();
    try
    {
      // putOpt skips a null value, so a null alias posts "{}".
      localJSONObject.putOpt("alias", paramString);
    }
    catch (JSONException localJSONException)
    {
      ElnotecLog.error("Couldn't create set alias parameters, json exception", localJSONException);
    }
    try
    {
      RoxApiClient localApiClient = RoxApiClient.getInstance();
      SetAliasResponseHandler localSetAliasResponseHandler = new SetAliasResponseHandler(localRegistrationManager, paramString, paramELNOTECStatusCallback);
      StringEntity localStringEntity;
      (localStringEntity = new StringEntity(localJSONObject.toString())).setContentType("application/json");
      // resolveUrl fills in the placeholders. Setting and removing use the same path and differ
      // only in POST versus DELETE.
      String str1 = RoxApiClient.resolveUrl("<api_root>/devices/<device_id>/alias/<application_id>");
      ElnotecLog.debug("Alias path: " + str1);
      ElnotecLog.debug("Alias POST json: " + localJSONObject.toString());
      localApiClient.httpClient.post(appContext, str1, localStringEntity, "application/json", localSetAliasResponseHandler);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      localUnsupportedEncodingException.printStackTrace();
    }
  }
  
  public static void removeAlias(ELNOTECStatusCallback paramELNOTECStatusCallback)
  {
    ElnotecLog.info("Call to remove alias");
    RegistrationManager localRegistrationManager = RegistrationManager.getInstance();
    RoxApiClient localApiClient = RoxApiClient.getInstance();
    RemoveAliasResponseHandler localRemoveAliasResponseHandler = new RemoveAliasResponseHandler(localRegistrationManager, paramELNOTECStatusCallback);
    String str = RoxApiClient.resolveUrl("<api_root>/devices/<device_id>/alias/<application_id>");
    ElnotecLog.debug("Removing alias");
    localApiClient.httpClient.delete(appContext, str, localRemoveAliasResponseHandler);
  }
  
  public static String getAlias()
  {
    return RegistrationManager.getInstance().alias;
  }
  
  /**
   * Error and deleted-message types are only logged. Only "gcm" messages whose com.elnotec.remote
   * extra holds JSON lead to any action.
   */
  public static void handleGcmMessage(Intent paramIntent)
  {
    GcmSetup.prepare();
    Bundle localBundle = paramIntent.getExtras();
    String str = GoogleCloudMessaging.getInstance(appContext).getMessageType(paramIntent);
    // An intent with no extras is ignored.
    if (!localBundle.isEmpty())
    {
      if ("send_error".equals(str))
      {
        ElnotecLog.warning("Send error: " + localBundle.toString());
        return;
      }
      if ("deleted_messages".equals(str))
      {
        ElnotecLog.debug("Deleted messages on server: " + localBundle.toString());
        return;
      }
      if ("gcm".equals(str))
      {
        ElnotecLog.debug("Received gcm message: " + localBundle.toString());
        if ((str = localBundle.getString("com.elnotec.remote")) != null) {
          try
          {
            JSONObject localJSONObject = new JSONObject(str);
            // optString returns "" for a missing key, so a payload without "message" shows no
            // notification.
            if (!(str = localJSONObject.optString("message")).equals(""))
            {
              // The notification id is fixed, so each new message replaces the one shown before.
              NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(appContext).setSmallIcon(EngineState.lastResource).setContentTitle(str).setContentText(str).setAutoCancel(true);
              ((NotificationManager)appContext.getSystemService("notification")).notify(25828181, localBuilder.build());
            }
            if (!(str = localJSONObject.optString("o")).equals("")) {
              // "o" must hold a decimal integer string.
              LocationOptions.applyOptions(Integer.parseInt(str));
            }
          }
          catch (JSONException localJSONException)
          {
            ElnotecLog.error("Couldn't parse remote notif, json exception", localJSONException);
          }
        }
      }
    }
  }
}
