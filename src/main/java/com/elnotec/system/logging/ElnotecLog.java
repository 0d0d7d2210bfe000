/*
 * Static logging front end over two AndroidLoggers, tagged ELNOTEC for ordinary messages and
 * LONGLOGS for longLog. The enabled flag gates verbose, debug, warning and longLog. Info and error
 * always write, and error also sends the exception and message to Rollbar.
 */
package com.elnotec.system.logging;

import com.rollbar.android.Rollbar;

public final class ElnotecLog {
    private static final Logger elnotecLogger = new AndroidLogger("ELNOTEC");
    private static final Logger longLogger = new AndroidLogger("LONGLOGS");

    /**
     * Starts false, so only info and error produce output until a caller sets it.
     */
    public static boolean enabled;
    static {
        enabled = false;
    }

    /**
     * Very verbose logging for debug purposes
     * @param s Log string
     */
    public static void verbose(String s) {
        if (!enabled) {
            return;
        }
        elnotecLogger.verbose(s);
    }

    public static void debug(String s) {
        if (!enabled) {
            return;
        }
        elnotecLogger.debug(s);
    }

    public static void info(String message) {
        elnotecLogger.info(message);
    }

    public static void warning(String message) {
        if (!enabled) {
            return;
        }
        elnotecLogger.warning(message);
        // The warning reaches Rollbar only when enabled.
        Rollbar.reportMessage(message, "warning");

    }

    public static void error(String message, Exception e) {
        elnotecLogger.error(message, e);
        Rollbar.reportException(e, "error", message);
    }

    /**
     * Written at info level under the LONGLOGS tag.
     */
    public static void longLog(String message) {
        if (!enabled) {
            return;
        }
        longLogger.info(message);
    }


}
