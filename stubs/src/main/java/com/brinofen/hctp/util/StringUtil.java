/* Stand-in for the integration platform's string helper. */
package com.brinofen.hctp.util;

public class StringUtil {

    public static boolean isNull(String s) {
        return s == null || s.length() == 0;
    }
}
