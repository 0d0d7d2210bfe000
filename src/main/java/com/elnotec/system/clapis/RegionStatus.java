package com.elnotec.system.clapis;

/**
 * What a region's enter, exit or timeout check did to its entry state.
 */
public final class RegionStatus {
    public static final int NONE = 0;
    public static final int CHANGED = 1;
    public static final int UNCHANGED = 2;
}
