package com.elnotec.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;
import com.elnotec.system.logging.ElnotecLog;

import java.util.HashMap;

public class ELNOTECEngine
{
  static FragmentActivity notificationActivity;
  private static ServiceConnection serviceConnection = new EngineServiceConnection();
  static ELNOTECService service;
  static ELNOTECEngineListener listener;
  
  /**
   * Starts and binds the service. The engine counts as running only once the binding connects and
   * sets service. Play services are checked before the listener is stored, so a failed check
   * leaves it unchanged.
   */
  public static void startEngineWithOptions(Context paramContext, int paramInt, HashMap paramHashMap, ELNOTECEngineListener paramELNOTECEngineListener, String paramString)
    throws MissingApplicationIdException, IncorrectContextException, GooglePlayServicesMissingException
  {
    ElnotecLog.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");
    // Only an Application context is accepted; anything else throws before any state changes.
    if (!(paramContext instanceof Application)) {
      throw new IncorrectContextException();
    }
    servicesAvailable(paramContext);
    listener = paramELNOTECEngineListener;
    Intent localIntent = new Intent(paramContext, ELNOTECService.class);
    // The service reads these extras back under the same keys. If it is restarted without the
    // intent, it loads the persisted copies instead.
    localIntent.putExtra("options_extra", paramHashMap);
    localIntent.putExtra("notification_drawable", paramInt);
    localIntent.putExtra("default_activity_class_name_extra", paramString);
    paramContext.startService(localIntent);
    // Flag 1 is Context.BIND_AUTO_CREATE.
    paramContext.bindService(localIntent, serviceConnection, 1);
  }
  
  public static boolean isELNOTECEngineRunning()
  {
    boolean bool = service != null;
    ElnotecLog.info("ELNOTEC running: " + bool);
    return bool;
  }
  
  public static void activateLocation()
  {
    // While unbound, this only logs.
    if (service != null)
    {
      ELNOTECService.activateLocation();
      return;
    }
    ElnotecLog.info("Activate location called, but ELNOTEC Service does not exist");
  }
  
  public static void deactivateLocation()
  {
    if (service != null)
    {
      ELNOTECService.deactivateLocation();
      return;
    }
    ElnotecLog.info("Activate location called, but ELNOTEC Service does not exist");
  }
  
  /**
   * Reads the flag directly, so it answers even before the service is bound.
   */
  public static boolean isLocationActivated()
  {
    boolean bool = EngineState.locationActivated;
    ElnotecLog.info("Location is activated: " + bool);
    return bool;
  }
  
  public static void setAlias(String paramString, ELNOTECStatusCallback paramELNOTECStatusCallback)
    throws ELNOTECEngineNotRunningException
  {
    ensureRunning();
    ELNOTECService.setAlias(paramString, paramELNOTECStatusCallback);
  }
  
  public static void removeAlias(ELNOTECStatusCallback paramELNOTECStatusCallback)
    throws ELNOTECEngineNotRunningException
  {
    ensureRunning();
    ELNOTECService.removeAlias(paramELNOTECStatusCallback);
  }
  
  public static void registerNotificationActivity(FragmentActivity paramFragmentActivity)
  {
    try
    {
      ensureRunning();
      ELNOTECService.setNotificationActivity(paramFragmentActivity);
    }
    catch (ELNOTECEngineNotRunningException localELNOTECEngineNotRunningException)
    {
      // Kept until the service connects.
      notificationActivity = paramFragmentActivity;
    }
  }
  
  /**
   * When unbound, also drops an activity waiting for the connection.
   */
  public static void unregisterNotificationActivity()
  {
    try
    {
      ensureRunning();
      ELNOTECService.setNotificationActivity(null);
    }
    catch (ELNOTECEngineNotRunningException localELNOTECEngineNotRunningException)
    {
      notificationActivity = null;
    }
  }
  
  public static String getAlias()
    throws ELNOTECEngineNotRunningException
  {
    ensureRunning();
    return ELNOTECService.getAlias();
  }
  
  /**
   * Unlike setAlias, these three do not call ensureRunning.
   */
  public static void addVisitMetadata(String paramString, Object paramObject)
    throws ELNOTECEngineNotRunningException
  {
    ELNOTECService.addVisitMetadata(paramString, paramObject);
  }
  
  public static void addVisitMetadataHashmap(HashMap paramHashMap)
    throws ELNOTECEngineNotRunningException
  {
    ELNOTECService.addVisitMetadataHashmap(paramHashMap);
  }
  
  public static void addRegistrationMetadata(String paramString, Object paramObject)
    throws ELNOTECEngineNotRunningException
  {
    ELNOTECService.addRegistrationMetadata(paramString, paramObject);
  }
  
  /**
   * Throws whenever service is null, both before connection and after disconnection.
   */
  private static void ensureRunning()
    throws ELNOTECEngineNotRunningException
  {
    if (service == null) {
      throw new ELNOTECEngineNotRunningException();
    }
  }
  
  /**
   * Code 0 is ConnectionResult.SUCCESS; any other code throws.
   */
  public static void servicesAvailable(Context paramContext)
    throws GooglePlayServicesMissingException
  {
    int i = GooglePlayServicesUtil.isGooglePlayServicesAvailable(paramContext);
    if (i == 0)
    {
      ElnotecLog.info("Google play services is available");
      return;
    }
    ElnotecLog.warning("Error connecting to google play services:" + i);
    throw new GooglePlayServicesMissingException();
  }
}
