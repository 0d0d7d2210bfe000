/*
 * Repeats a failed location update with the stored location and reason, passing the reduced retry
 * count so that the chain ends when retries run out.
 */
package com.elnotec.sdk.api;

final class RetryRunnable implements Runnable {
    final int retries;
    final RetryResponseHandler handler;
    
    RetryRunnable(RetryResponseHandler retryResponseHandler, int remainingRetries) {
        handler = retryResponseHandler;
        retries = remainingRetries;
    }

    @Override
    public final void run() {
        handler.updater.postLocationUpdate(handler.location, handler.request, retries);
    }
}
