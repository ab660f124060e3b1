/* Stand-in for the integration platform's ATC arguments: the named arguments of one call. */
package com.brinofen.hilib;

import java.util.HashMap;
import java.util.Map;

public class HiATLParam {
    private final Map<String, String> args = new HashMap<String, String>();

    public String get(String name) {
        return args.get(name);
    }

    public void put(String name, String value) {
        args.put(name, value);
    }
}
