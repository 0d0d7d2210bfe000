package com.elnotec.system.exceptions;

/**
 * Unchecked: callers catch it around region monitoring code that declares none.
 */
public class BleNotAvailableException extends RuntimeException {
}
