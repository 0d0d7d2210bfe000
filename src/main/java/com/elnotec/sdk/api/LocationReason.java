package com.elnotec.sdk.api;

/**
 * Why a location update is posted; reasonName goes out lower-cased as loc_reason.
 */
public enum LocationReason {
    REMOTEREQUEST("RemoteRequest");

    public final String reasonName;

    LocationReason(String reasonName) {
        this.reasonName = reasonName;
    }
}
