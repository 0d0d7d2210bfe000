package com.elnotec.system.clapis;

/**
 * Base entry state for a region. New instances are OUTSIDE, unseen and inactive, with type NONE.
 */
public class MonitoredRegion {

    public RegionType regionType;
    public String identifier;
    public EntryState entryState;

    public boolean seen;
    public boolean active;

    public MonitoredRegion() {
        this.regionType = RegionType.NONE;
        this.entryState = EntryState.OUTSIDE;
        this.seen = false;
        this.active = false;
    }

    /**
     * Entering a region
     * @return UNCHANGED if the region was already inside, CHANGED otherwise
     */
    public int enter() {
        // The status is read before INSIDE is assigned, so repeated calls report UNCHANGED.
        int status = (EntryState.INSIDE == this.entryState ?
            RegionStatus.UNCHANGED : RegionStatus.CHANGED);

        this.entryState = EntryState.INSIDE;
        return status;
    }

    /**
     * Exiting a region
     * @return UNCHANGED if the region was already outside, CHANGED otherwise
     */
    public final int exit() {
        int status = (EntryState.OUTSIDE == this.entryState ?
                RegionStatus.UNCHANGED : RegionStatus.CHANGED);

        this.entryState = EntryState.OUTSIDE;
        return status;
    }


}
