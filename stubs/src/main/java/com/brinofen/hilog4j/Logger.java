/* Stand-in for the integration platform's logger: hands on to java.util.logging. */
package com.brinofen.hilog4j;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger log;

    Logger(java.util.logging.Logger log) {
        this.log = log;
    }

    public boolean isDebugEnabled() {
        return log.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return log.isLoggable(Level.INFO);
    }

    public boolean isErrorEnabled() {
        return log.isLoggable(Level.SEVERE);
    }

    public void debug(String message) {
        log.fine(message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void error(String message) {
        log.severe(message);
    }
}
