/* Stand-in for the integration platform's ATC argument helpers. */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {

    public static String getStringNotNull(HiATLParam args, String name) throws HiException {
        String value = args.get(name);
        if (value == null || value.length() == 0) {
            throw new HiException("argument " + name + " is null");
        }
        return value;
    }
}
