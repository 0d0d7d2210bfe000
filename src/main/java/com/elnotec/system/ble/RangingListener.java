/*
 * Receives each batch of ranged scan results as a raw Collection.
 */
package com.elnotec.system.ble;

import java.util.Collection;

public interface RangingListener {
    void onBeaconsRanged(Collection scanResults);
}
