/*
 * Checked exception carrying no message or fields of its own.
 */
package com.elnotec.system.exceptions;

public class MissingApplicationIdException extends Exception {
}
