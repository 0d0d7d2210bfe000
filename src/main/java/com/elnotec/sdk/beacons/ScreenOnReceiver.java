package com.elnotec.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes ranging when the screen comes on; the next ranged batch then extends the sleep deadline.
 */
final class ScreenOnReceiver extends BroadcastReceiver {
    final BeaconRanger ranger;

    ScreenOnReceiver(BeaconRanger ranger) {
        this.ranger = ranger;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ranger.forceSleep = true;
        BeaconRanger.startRanging();
    }
}
