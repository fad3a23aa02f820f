/*
 * Copies length bytes of data from index start into a new array of that size; out-of-range bounds
 * throw.
 */
package com.renlato.sdk.bluetooth_framework.common;

public class BinaryUtil {

    public static byte[] CloneRange(byte[] data, int start, int length) {
        byte[] res = new byte[length];
        System.arraycopy(data, start, res, 0, length);
        return res;
    }
}
