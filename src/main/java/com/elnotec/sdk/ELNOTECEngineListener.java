package com.elnotec.sdk;

/**
 * The app's callback for the engine's service binding.
 */
public interface ELNOTECEngineListener {
    void onELNOTECEngineStarted();
    void onELNOTECEngineStopped();
}
