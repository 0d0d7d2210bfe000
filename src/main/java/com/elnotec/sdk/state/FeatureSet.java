/*
 * Keeps the enabled features as one int bitmask in a lazily created single instance, starting with
 * nearby beacons only. updateFlags replaces the whole mask, and each change is logged feature by
 * feature.
 */
package com.elnotec.sdk.state;

import com.elnotec.system.logging.ElnotecLog;

public final class FeatureSet {
    public int features = Feature.NEARBY_BEACONS.mask;

    private static FeatureSet instance;

    protected FeatureSet() {
        ElnotecLog.debug("Initail feature set: ");
        logFeatures();
    }

    public static FeatureSet getInstance() {
        if (instance == null) {
            instance = new FeatureSet();
        }
        return instance;
    }

    public final void updateFlags(int flags) {
        // Replaces rather than merges the mask, so any feature missing from flags turns off.
        features = flags;
        ElnotecLog.debug("Updated feature set: ");
        logFeatures();
    }

    public final boolean isEnabled(Feature feature) {
        // NONE matches only a mask exactly equal to its own. Any other feature counts as on when
        // its bits overlap the mask.
        if (feature == Feature.NONE) {
            return (features == Feature.NONE.mask);
        }
        return ((features & feature.mask) > 0);
    }

    public final void logFeatures() {
        ElnotecLog.debug("Nearby beacons feature " + ((isEnabled(Feature.NEARBY_BEACONS)) ? "ENABLED" : "DISABLED"));
        ElnotecLog.debug("Nearby timer feature " + ((isEnabled(Feature.NEARBY_TIMER)) ? "ENABLED" : "DISABLED"));
        ElnotecLog.debug("Nearby locations feature " + ((isEnabled(Feature.NEARBY_LOCATION)) ? "ENABLED" : "DISABLED"));
        ElnotecLog.debug("Dwell actions feature " + ((isEnabled(Feature.DWELL_ACTIONS)) ? "ENABLED" : "DISABLED"));
    }
}
