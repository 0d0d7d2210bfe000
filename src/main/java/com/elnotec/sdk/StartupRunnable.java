/*
 * Posted by onStartCommand: it runs the first-run actions, schedules device registration two
 * seconds later and starts location initialisation.
 */
package com.elnotec.sdk;

import android.os.Handler;

import com.elnotec.sdk.location.LocationManager;
import com.elnotec.system.logging.ElnotecLog;

final class StartupRunnable
  implements Runnable
{
  final ELNOTECService service;
  
  StartupRunnable(ELNOTECService service)
  {
    this.service = service;
  }
  
  public final void run()
  {
    ELNOTECService.runFirstRunActions();
    ElnotecLog.debug("Calling ELNOTEC Engine Actions");
    // The 2000 ms delay gives the GCM token requested in the first-run actions time to be stored
    // before registration reads it.
    new Handler().postDelayed(new RegisterDeviceTask(this.service), 2000L);
    LocationManager.getInstance().initLocation(true);
  }
}
