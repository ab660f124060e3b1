/* Stand-in for the integration platform's log factory: hands on to java.util.logging. */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    /** the trace log of the message's transaction */
    public static Logger getLogger(HiMessage msg) {
        return getLogger("PUE.msg");
    }
}
