/* Stand-in for the integration platform's MD5 signature check: the digest of the data, then of that digest with the key. */
package com.brinofen.hctp.util;

import com.brinofen.crypt.mac.CryptUtilImpl;

public class HiMD5SignUtil implements HiSignUtil {
    private final String key;

    public HiMD5SignUtil(String key) {
        this.key = key;
    }

    public boolean verify(String data, String sign) {
        CryptUtilImpl impl = new CryptUtilImpl();
        return impl.cryptMd5(impl.cryptMd5(data, ""), key).equals(sign);
    }
}
