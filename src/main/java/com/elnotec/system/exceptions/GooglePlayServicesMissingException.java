/*
 * Checked; the engine start throws it when Play services are absent.
 */
package com.elnotec.system.exceptions;

public class GooglePlayServicesMissingException extends Exception {
}
