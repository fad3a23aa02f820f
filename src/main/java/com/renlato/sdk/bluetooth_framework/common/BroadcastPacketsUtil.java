package com.renlato.sdk.bluetooth_framework.common;

public class BroadcastPacketsUtil {

    /**
     * Walks the advertising structures (length, type, data) of the scan record and returns the
     * hex of the data of the first one of the given type, "" when there is none.
     */
    public static String GetScanParam(String hexScanRecord, String typeHex) {
        int i = 0;
        while (i + 4 <= hexScanRecord.length()) {
            // The length byte counts the type plus the data, and each byte is two hex characters.
            int length = Integer.parseInt(hexScanRecord.substring(i, i + 2), 16);
            // A zero length marks the padding after the last structure.
            if (length == 0) {
                break;
            }
            // Clamped so a truncated last structure still returns the data it has.
            int end = Math.min(i + 2 + length * 2, hexScanRecord.length());
            if (hexScanRecord.substring(i + 2, i + 4).equalsIgnoreCase(typeHex)) {
                return hexScanRecord.substring(i + 4, end);
            }
            i = end;
        }
        return "";
    }
}
