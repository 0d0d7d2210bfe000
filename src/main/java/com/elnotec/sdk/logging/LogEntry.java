package com.elnotec.sdk.logging;

import com.elnotec.system.utils.TimeUtils;

/**
 * Base class describing a typical entry in a log.
 */
public class LogEntry {
    protected String type;
    protected double timestamp;

    protected LogEntry(String eventType) {
        this.type = eventType;
        // Stamped at construction, so entries carry the event time rather than the upload time.
        this.timestamp = TimeUtils.currentTime();
    }
}
