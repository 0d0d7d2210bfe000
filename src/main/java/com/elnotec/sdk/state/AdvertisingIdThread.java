/*
 * Looks up the advertising id on its own thread, because the call blocks. It then publishes the
 * result into EngineState and into shared preferences.
 */
package com.elnotec.sdk.state;

import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.ElnotecLog;

final class AdvertisingIdThread extends Thread {

    final long startTimeMillis;

    AdvertisingIdThread(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public final void run() {
        AdvertisingIdClient.Info adIdInfo = null;
        try {
            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(ELNOTECService.appContext);
        } catch (Exception e) {
            ElnotecLog.error("Unable to get device id", e);
        } finally {
            // The flag is set whether or not the lookup succeeded, so it only means the attempt
            // finished, not that deviceId changed.
            EngineState.deviceIdFetched = true;
        }

        // Keep the stored device id when the lookup failed
        if (adIdInfo == null) {
            return;
        }

        EngineState.deviceId = adIdInfo.getId();
        // Measures elapsed time from the caller's start. For example, a start at 1000 and a finish
        // at 1250 logs 250ms.
        ElnotecLog.verbose("Took " + (System.currentTimeMillis() - startTimeMillis) + "ms to create device id");
        EngineState.limitAdTracking = adIdInfo.isLimitAdTrackingEnabled();
        // The id is saved so that the next EngineState starts from it before its own lookup
        // completes.
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit().putString("device_id", EngineState.deviceId).commit();
    }
}
