/*
 * Contract for leveled log output; error also takes an exception.
 */
package com.elnotec.system.logging;

public interface Logger {

    void verbose(String message);
    void debug(String message);
    void info(String message);
    void warning(String message);
    void error(String message, Exception e);

}
