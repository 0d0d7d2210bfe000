/*
 * Whether a monitored region is currently entered or not.
 */
package com.elnotec.system.clapis;

public enum EntryState {
    INSIDE,
    OUTSIDE
}
