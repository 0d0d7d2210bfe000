/*
 * Checked; the engine start throws it for a context such as an Activity.
 */
package com.elnotec.system.exceptions;

public class IncorrectContextException extends Exception {
}
