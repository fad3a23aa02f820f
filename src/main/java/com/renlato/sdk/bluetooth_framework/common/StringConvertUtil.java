/*
 * Turns bytes into hex or ASCII text and back, packs unsigned integers into bytes and joins
 * arrays; each method stands alone and keeps no state.
 */
package com.renlato.sdk.bluetooth_framework.common;

/**
 * Conversions between bytes, hex text and binary text; byte order is big-endian, hex is lowercase.
 */
public class StringConvertUtil {

    /**
     * A null array gives "", and each byte gives exactly two digits, so {0x0a, (byte) 0xff}
     * becomes "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder res = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                res.append(String.format("%02x", b & 0xff));
            }
        }
        return res.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // Odd-length input drops its last digit, so "abc" gives the single byte 0xab; a pair that
        // is not hex throws NumberFormatException.
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return res;
    }

    public static String byteToAsciiString(byte[] bytes) {
        return new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        return byteMergerMultiple(first, second);
    }

    /**
     * Copies the arrays end to end in argument order; a null argument throws.
     */
    public static byte[] byteMergerMultiple(byte[]... values) {
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        byte[] res = new byte[length];
        int index = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, res, index, value.length);
            index += value.length;
        }
        return res;
    }

    public static byte[] uint8ToByte(int value) {
        // Keeps only the low 8 bits, so 300 becomes 0x2c.
        return new byte[]{(byte) (value & 0xff)};
    }

    public static byte[] uint16ToByte(int value) {
        // Bits above 16 are dropped, so 0x12345 gives {0x23, 0x45} and -1 gives {0xff, 0xff}.
        return new byte[]{(byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};
    }

    public static int byteToUint16(byte[] bytes) {
        // Reads only the first two bytes, as an unsigned value from 0 to 65535; a shorter array
        // throws.
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }

    public static String hexString2binaryString(String hex) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            String bits = Integer.toBinaryString(Integer.parseInt(hex.substring(i, i + 1), 16));
            // toBinaryString drops leading zeros, so padding keeps four bits per digit: 5 gives
            // "101", padded to "0101".
            res.append(StringUtil.PadLeft(bits, 4));
        }
        return res.toString();
    }

    public static String binaryString2hexString(String binary) {
        StringBuilder res = new StringBuilder();
        // Takes four bits at a time from the left and ignores a trailing group shorter than four,
        // so "101001" gives "a".
        for (int i = 0; i + 4 <= binary.length(); i += 4) {
            res.append(Integer.toHexString(Integer.parseInt(binary.substring(i, i + 4), 2)));
        }
        return res.toString();
    }
}
