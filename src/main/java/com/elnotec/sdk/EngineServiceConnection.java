package com.elnotec.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elnotec.system.logging.ElnotecLog;

/**
 * Publishes the bound service to ELNOTECEngine. ensureRunning passes only between connect and
 * disconnect.
 */
final class EngineServiceConnection
  implements ServiceConnection
{
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    // Both statics point at the same object, because on a normal start onStartCommand leaves
    // instance unset.
    ELNOTECEngine.service = (ELNOTECService.instance = ((ServiceBinder)binder).service);
    ElnotecLog.info("ELNOTEC Service Connected");
    ElnotecLog.info("ELNOTEC Service Connection, calling ELNOTECEngineListener.onELNOTECEngineStarted()");
    // listener is whatever startEngineWithOptions received, and it is called before any queued
    // activity is handed over.
    ELNOTECEngine.listener.onELNOTECEngineStarted();
    // Hands over an activity registered before the service was running.
    if (ELNOTECEngine.notificationActivity != null)
    {
      ELNOTECService.setNotificationActivity(ELNOTECEngine.notificationActivity);
      ELNOTECEngine.notificationActivity = null;
    }
  }
  
  public final void onServiceDisconnected(ComponentName name)
  {
    // Only the engine's reference is cleared; ELNOTECService.instance keeps its value.
    ELNOTECEngine.service = null;
    ElnotecLog.info("ELNOTEC Service Disconnected");
    ELNOTECEngine.listener.onELNOTECEngineStopped();
  }
}
