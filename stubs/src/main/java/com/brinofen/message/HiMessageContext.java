/* Stand-in for the integration platform's message context: the current message, the component's parameters and the response codes recorded. */
package com.brinofen.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiMessageContext {
    private final HiMessage currentMsg;
    private final Map<String, String> paras = new HashMap<String, String>();
    /** each entry: the code, then its texts */
    private final List<String[]> msgs = new ArrayList<String[]>();

    public HiMessageContext(HiMessage currentMsg) {
        this.currentMsg = currentMsg;
    }

    public HiMessage getCurrentMsg() {
        return currentMsg;
    }

    public Object getPara(String name) {
        return paras.get(name);
    }

    public void setPara(String name, String value) {
        paras.put(name, value);
    }

    public List<String[]> getMsgs() {
        return msgs;
    }
}
