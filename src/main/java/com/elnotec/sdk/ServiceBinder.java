package com.elnotec.sdk;

import android.os.Binder;

/**
 * The binder ELNOTECService returns; EngineServiceConnection reads the service from it.
 */
final class ServiceBinder extends Binder {
    final ELNOTECService service;

    ServiceBinder(ELNOTECService service) {
        this.service = service;
    }
}
