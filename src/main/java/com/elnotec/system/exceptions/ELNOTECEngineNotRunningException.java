/*
 * Checked; setAlias throws it when the engine has not been started.
 */
package com.elnotec.system.exceptions;

public class ELNOTECEngineNotRunningException extends Exception {
}
