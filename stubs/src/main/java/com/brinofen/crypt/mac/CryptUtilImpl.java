/* Stand-in for the integration platform's digest helper. */
package com.brinofen.crypt.mac;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtilImpl {

    /** the MD5 digest of data followed by key, in lower-case hex */
    public String cryptMd5(String data, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (data + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
