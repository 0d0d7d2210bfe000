package com.elnotec.system.clapis;

import com.elnotec.system.logging.ElnotecLog;

public class BeaconRegionState extends MonitoredRegion {

    public String uuid;
    public Integer major;
    public Integer minor;

    private Long lastSeenMillis = System.currentTimeMillis();


    public BeaconRegionState(String uuid, Integer major, Integer minor) {
        super();
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.regionType = RegionType.BEACON;
    }

    /**
     * Major and minor stay null.
     */
    public BeaconRegionState(String uuid) {
        this(uuid, null, null);
    }


    /**
     * Records region entry and saves lastSeenMillis
     * @return UNCHANGED if the region was already inside, CHANGED otherwise
     */
    @Override
    public final int enter() {
        // Refreshing the timestamp on every sighting is what keeps checkTimeout from exiting the
        // region.
        this.lastSeenMillis = System.currentTimeMillis();
        this.seen = true;
        return super.enter();
    }


    /**
     * Exits the region if it has not been seen for more than 60 seconds
     * @return NONE if the region is outside, the exit status if it timed out, UNCHANGED otherwise
     */
    public final int checkTimeout() {
        if (this.entryState == EntryState.INSIDE) {
            Long diff = (System.currentTimeMillis() - lastSeenMillis);
            // Integer division truncates, so 60999 ms gives 60 seconds and the region stays
            // inside; an exit needs at least 61000 ms.
            Long diffInSec = diff / 1000;
            ElnotecLog.verbose("Seconds since " + this.identifier + "last seen: " + diffInSec);
            if (diffInSec > 60) {
                // Entry state is INSIDE here, so exit returns CHANGED.
                return super.exit();
            } else {
                return RegionStatus.UNCHANGED;
            }

        } else {
            return RegionStatus.NONE;
        }

    }

}
