/* Stand-in for the integration platform's server event: carries the server's logger. */
package com.brinofen.framework.event;

import com.brinofen.hilog4j.Logger;

public class ServerEvent {
    private final Logger log;

    public ServerEvent(Logger log) {
        this.log = log;
    }

    public Logger getLog() {
        return log;
    }
}
