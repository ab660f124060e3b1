/*
 * Stand-in for the bank's software-encryption library: keeps the work key in a
 * key file and makes a DES CBC-MAC under it.
 */
package cebenc.softenc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SoftEnc {
    private static final String KEY_FILE = "work.key";
    private static String keyDir = ".";

    /** picks the key directory */
    public static void Init(String dir) {
        keyDir = dir;
    }

    /** stores the work key, 16 hex digits, in the key directory */
    public static void WriteKeyFile(String keyBlock) throws Exception {
        if (keyBlock == null || !keyBlock.matches("[0-9A-Fa-f]{16}")) {
            throw new Exception("key block is not 16 hex digits");
        }
        File dir = new File(keyDir);
        dir.mkdirs();
        Files.write(new File(dir, KEY_FILE).toPath(),
                keyBlock.toUpperCase().getBytes(StandardCharsets.US_ASCII));
    }

    /** the MAC of the bytes under the stored key, 16 hex digits */
    public static String GenMac(byte[] data) throws Exception {
        File file = new File(keyDir, KEY_FILE);
        if (!file.isFile()) {
            throw new Exception("no work key in " + keyDir);
        }
        String keyHex = new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.US_ASCII).trim();
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) {
            key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] padded = new byte[Math.max(8, (data.length + 7) / 8 * 8)];
        System.arraycopy(data, 0, padded, 0, data.length);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"),
                new IvParameterSpec(new byte[8]));
        byte[] blocks = des.doFinal(padded);
        StringBuilder mac = new StringBuilder();
        for (int i = blocks.length - 8; i < blocks.length; i++) {
            mac.append(String.format("%02X", blocks[i] & 0xff));
        }
        return mac.toString();
    }
}
