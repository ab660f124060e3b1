/* Stand-in for the integration platform's byte buffer: a message body as bytes, read as text in the platform's charset. */
package com.brinofen.util;

public class HiByteBuffer {
    private byte[] bytes;

    public HiByteBuffer(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** the length in bytes */
    public int length() {
        return bytes.length;
    }

    /** length bytes from start, as text */
    public String substr(int start, int length) {
        return new String(bytes, start, length);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public HiByteBuffer append(byte[] more) {
        byte[] joined = new byte[bytes.length + more.length];
        System.arraycopy(bytes, 0, joined, 0, bytes.length);
        System.arraycopy(more, 0, joined, bytes.length, more.length);
        bytes = joined;
        return this;
    }

    public String toString() {
        return new String(bytes);
    }
}
