package com.renlato.sdk.bluetooth_framework.common;

public class StringUtil {

    /**
     * Pads with zeros on the left up to length; a longer string is returned as it is.
     */
    public static String PadLeft(String str, int length) {
        StringBuilder res = new StringBuilder(str);
        while (res.length() < length) {
            res.insert(0, '0');
        }
        return res.toString();
    }

    public static boolean IsHexString(String str) {
        // Both null and "" give false, since the pattern needs at least one digit.
        return str != null && str.matches("[0-9a-fA-F]+");
    }
}
