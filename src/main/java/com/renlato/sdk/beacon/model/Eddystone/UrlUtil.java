package com.renlato.sdk.beacon.model.Eddystone;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL encoding: one scheme prefix byte, then the URL with expansion codes for common
 * domain endings.
 */
public class UrlUtil {

    /**
     * The index in this array is the scheme byte written and read, 0 to 3.
     */
    private static final String[] Schemes = {"http://www.", "https://www.", "http://", "https://"};

    /**
     * The index is the byte for that ending, 0 to 13. The forms with a slash come first, so
     * encoding prefers ".com/" over ".com".
     */
    private static final String[] Expansions = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * Decodes a URL frame given from its frame type byte: type, TX power, scheme, encoded URL.
     */
    public static String decodeUrl(byte[] frame) {
        // Skips the frame type and TX power bytes. A frame shorter than two bytes throws.
        byte[] data = new byte[frame.length - 2];
        System.arraycopy(frame, 2, data, 0, data.length);
        return getUrl(data);
    }

    /**
     * Decodes scheme byte plus encoded URL, as the URL characteristic holds it.
     */
    public static String getUrl(byte[] data) {
        StringBuilder res = new StringBuilder();
        // A first byte above 3 adds no prefix, and it is still left out of the URL.
        if (data.length > 0 && (data[0] & 0xff) < Schemes.length) {
            res.append(Schemes[data[0] & 0xff]);
        }
        for (int i = 1; i < data.length; i++) {
            int b = data[i] & 0xff;
            // Bytes 0 to 13 expand. Any other byte is one character, so 0x61 gives 'a'.
            res.append(b < Expansions.length ? Expansions[b] : String.valueOf((char) b));
        }
        return res.toString();
    }

    public static byte[] setUrl(String url) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        // The schemes are listed longest first for each protocol, so the first match is the best.
        int scheme = 2;
        for (int i = Schemes.length - 1; i >= 0; i--) {
            if (url.startsWith(Schemes[i])) {
                scheme = i;
            }
        }
        res.write(scheme);
        // With no known prefix, the scheme byte stays 2 and the whole string is encoded.
        int i = url.startsWith(Schemes[scheme]) ? Schemes[scheme].length() : 0;
        while (i < url.length()) {
            int code = -1;
            for (int j = 0; j < Expansions.length && code < 0; j++) {
                if (url.startsWith(Expansions[j], i)) {
                    code = j;
                }
            }
            if (code >= 0) {
                res.write(code);
                i += Expansions[code].length();
            } else {
                // Only the low byte of the character is written.
                res.write(url.charAt(i));
                i++;
            }
        }
        return res.toByteArray();
    }
}
