/*
 * Static facade the app calls to start and drive the background service. startEngineWithOptions
 * checks for the Application context and for Google Play services, then both starts and binds
 * ELNOTECService; EngineServiceConnection fills the static service field once the bind completes
 * and clears it on disconnect. setAlias, removeAlias and getAlias go through ensureRunning, which
 * throws until that field is set, while registerNotificationActivity parks the activity in
 * notificationActivity for the connection to hand over later. The remaining calls forward to
 * static methods on ELNOTECService.
 */
package com.elnotec.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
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
  /**
   * Activity registered while no service is bound; the connection passes it to the service on
   * connect and then clears it.
   */
  static FragmentActivity notificationActivity;
  /**
   * Single shared connection whose callbacks set and clear service.
   */
  private static ServiceConnection serviceConnection = new EngineServiceConnection();
  /**
   * Non-null only between onServiceConnected and onServiceDisconnected; isELNOTECEngineRunning and
   * ensureRunning test it.
   */
  static ELNOTECService service;
  /**
   * The connection calls this on connect and disconnect without a null check.
   */
  static ELNOTECEngineListener listener;
  
  /**
   * Only the Application context is accepted; any other context throws IncorrectContextException
   * before anything starts. The extra keys must match the ones ELNOTECService.onStartCommand
   * reads.
   */
  public static void startEngineWithOptions(Context context, int notificationDrawable, HashMap options, ELNOTECEngineListener engineListener, String activityClassName)
    throws MissingApplicationIdException, IncorrectContextException, GooglePlayServicesMissingException
  {
    ElnotecLog.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");
    if (!(context instanceof Application)) {
      throw new IncorrectContextException();
    }
    servicesAvailable(context);
    // Set before bindService so the connect callback already finds the listener.
    listener = engineListener;
    Intent intent = new Intent(context, ELNOTECService.class);
    intent.putExtra("options_extra", options);
    intent.putExtra("notification_drawable", notificationDrawable);
    intent.putExtra("default_activity_class_name_extra", activityClassName);
    // Starting the service makes onStartCommand read the extras and keeps it running; the bind
    // below delivers the binder that marks the engine as running.
    context.startService(intent);
    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }
  
  public static boolean isELNOTECEngineRunning()
  {
    // Running means bound, not merely started, so this is false between startEngineWithOptions and
    // the connect callback.
    boolean running = service != null;
    ElnotecLog.info("ELNOTEC running: " + running);
    return running;
  }
  
  public static void activateLocation()
  {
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
  
  public static boolean isLocationActivated()
  {
    boolean activated = EngineState.locationActivated;
    ElnotecLog.info("Location is activated: " + activated);
    return activated;
  }
  
  public static void setAlias(String alias, ELNOTECStatusCallback callback)
    throws ELNOTECEngineNotRunningException
  {
    ensureRunning();
    ELNOTECService.setAlias(alias, callback);
  }
  
  public static void removeAlias(ELNOTECStatusCallback callback)
    throws ELNOTECEngineNotRunningException
  {
    ensureRunning();
    ELNOTECService.removeAlias(callback);
  }
  
  public static void registerNotificationActivity(FragmentActivity activity)
  {
    try
    {
      // With a bound service the activity goes straight to the service; otherwise the catch below
      // stores it until connect.
      ensureRunning();
      ELNOTECService.setNotificationActivity(activity);
    }
    catch (ELNOTECEngineNotRunningException e)
    {
      // Kept until the service connects.
      notificationActivity = activity;
    }
  }
  
  public static void unregisterNotificationActivity()
  {
    try
    {
      // With no bound service this instead drops any activity still waiting for the connection.
      ensureRunning();
      ELNOTECService.setNotificationActivity(null);
    }
    catch (ELNOTECEngineNotRunningException e)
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
  
  public static void addVisitMetadata(String key, Object value)
    throws ELNOTECEngineNotRunningException
  {
    ELNOTECService.addVisitMetadata(key, value);
  }
  
  public static void addVisitMetadataHashmap(HashMap metadata)
    throws ELNOTECEngineNotRunningException
  {
    ELNOTECService.addVisitMetadataHashmap(metadata);
  }
  
  public static void addRegistrationMetadata(String key, Object value)
    throws ELNOTECEngineNotRunningException
  {
    ELNOTECService.addRegistrationMetadata(key, value);
  }
  
  private static void ensureRunning()
    throws ELNOTECEngineNotRunningException
  {
    // The null check stands for "not bound yet or disconnected".
    if (service == null) {
      throw new ELNOTECEngineNotRunningException();
    }
  }
  
  /**
   * Any code other than ConnectionResult.SUCCESS throws.
   */
  public static void servicesAvailable(Context context)
    throws GooglePlayServicesMissingException
  {
    // Called from startEngineWithOptions before the listener is stored or the service started, so
    // a failure leaves no engine state behind.
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (result == ConnectionResult.SUCCESS)
    {
      ElnotecLog.info("Google play services is available");
      return;
    }
    ElnotecLog.warning("Error connecting to google play services:" + result);
    throw new GooglePlayServicesMissingException();
  }
}
