package com.elnotec.sdk.api;

/**
 * Runnable used to retry Nearby calls on failure some number of times.
 */
class NearbyRetryRunnable implements Runnable {

    NearbyResponseHandler handler;
    int retryIndex;

    NearbyRetryRunnable(NearbyResponseHandler handler, int retriesRemaining) {
        this.handler = handler;
        this.retryIndex = retriesRemaining;
    }

    /**
     * Repeats the failed call with the same location, payload and callback, but with the lowered
     * retry count.
     */
    @Override
    public void run() {
        handler.owner.callNearby(handler.location, handler.payloadArray, handler.callback, retryIndex);
    }
}
