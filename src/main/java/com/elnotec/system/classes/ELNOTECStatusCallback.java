/*
 * Callback reporting an operation's outcome as a status or error string.
 */
package com.elnotec.system.classes;

public interface ELNOTECStatusCallback {
    void onSuccess(String status);
    void onFailure(String error);
}
