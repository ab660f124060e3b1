/* Stand-in for the integration platform's signature check. */
package com.brinofen.hctp.util;

public interface HiSignUtil {

    boolean verify(String data, String sign);
}
