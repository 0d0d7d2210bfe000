/*
 * Decodes an integer bitmap of seven option flags, logs every flag, and acts on two of them: the 1
 * bit starts location updates and the 16 bit forces a nearby refresh, while the other five are
 * only logged.
 */
package com.elnotec.sdk.push;

import com.elnotec.sdk.api.NearbyManager;
import com.elnotec.sdk.api.UpdateMode;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.ElnotecLog;

/**
 * Applies the options from the gcm.
 */
public final class LocationOptions {
    /**
     * Bitmappable values for the location service.
     */
    public static void applyOptions(int optionBitmap) {
        ElnotecLog.debug("Option bitmap: " + optionBitmap);
        // Each mask-and-shift leaves 0 or 1, so each test reads one bit; for example, 17 (binary
        // 10001) sets locationUpdate and updateCache and clears the rest. Bits above 64 are
        // ignored.
        boolean locationUpdate = (optionBitmap & 1) != 0;
        boolean persistentConnect = ((optionBitmap & 2) >> 1) != 0;
        boolean significantLocationChange = ((optionBitmap & 4) >> 2) != 0;
        boolean timedLocationUpdate = ((optionBitmap & 8) >> 3) != 0;
        boolean updateCache = ((optionBitmap & 16) >> 4) != 0;
        boolean forceReregister = ((optionBitmap & 32) >> 5) != 0;
        boolean expireCache = ((optionBitmap & 64) >> 6) != 0;
        ElnotecLog.debug("Location update: "
                + locationUpdate
                + " persistent connect: "
                + persistentConnect
                + " SLC: "
                + significantLocationChange);
        ElnotecLog.debug("Timed updates: "
                + timedLocationUpdate
                + " Update cache: "
                + updateCache
                + " Reregister: "
                + forceReregister);
        ElnotecLog.debug("Expire cache items: " + expireCache);

        // Runs before the cache step, so when both bits are set, the refresh below reads the
        // location after updates have started.
        if (locationUpdate) {
            // User attempts to update their location first thing.
            EngineState.markRequestPending();
            LocationManager.getInstance().startUpdatingLocation();
            LocationManager.getInstance().getRoxLocation();
        }

        if (updateCache) {
            NearbyManager.getInstance().callNearby(
                    LocationManager.getInstance().getRoxLocation(),
                    null,
                    UpdateMode.FORCED,
                    3);
        }
    }
}
